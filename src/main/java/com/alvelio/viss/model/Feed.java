/*
 * Holds a growable list of post JSON objects and loads it page by page from the "feed" service.
 * requestFeed and requestUserPosts fetch a first page and attach a FeedLoadCommand to the
 * resulting Feed. requestLoadMore reuses that command with the current length as offset, appends
 * the page and moves the state through LoadingMore to Appended. FeedCallback converts each
 * response into a Feed whose hasMore flag is true only for a full page. Observers hear every state
 * change, and a static map keeps feeds under caller-chosen keys.
 */
package com.alvelio.viss.model;

import com.alvelio.viss.commons.network.JSONCallback;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.commons.network.RequestQuery;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.ServiceRequest;

import java.util.HashMap;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feed extends Observable{
    /**
     * ItemTypeAll and ScopeEvery hold the same value but fill different query keys, tag_type and
     * scope.
     */
    public final static String ItemTypeAll = "all";

    public final static String ScopeEvery = "all";
    public final static String ScopeFollowing = "following";
    public final static String ScopeShop = "shop";
    //Network
    private static final String OBJECT = "feed";

    /**
     * Created lazily by save; because it is static, saved feeds are shared by all callers until
     * removed.
     */
    private static HashMap<String, Feed> savedFeeds = null;

    private JSONArray json;
    /**
     * Starts true so a fresh feed allows a load-more before any response has set it.
     */
    private boolean hasMore = true;
    private FeedLoadCommand command = null;

    FeedState state = FeedState.Created;

    public JSONArray getJSONArray() {
        return json;
    }

    public void setJSONArray(JSONArray json) {
        this.json = json;
    }

    public Feed(JSONArray json) {
        this.json = json;
    }

    public boolean hasMore(){
        return hasMore;
    }

    public void setHasMore(boolean hasMore){
        this.hasMore = hasMore;
    }

    public static final JSONRequest requestUserPosts(int offset, int limit, FeedCallback callback, String userId){
        String function = "getUserPosts";
        // Wraps the caller's callback so the returned feed gets a UserPostFeedLoadCommand for the
        // same user, which requestLoadMore later needs.
        return JSONRequest.executeRequestAsync(ServiceRequest.getDefaultPath(OBJECT), false, ServiceRequest.getDefaultQuery(OBJECT, function, "limit", String.valueOf(limit), "offset", String.valueOf(offset), "user_id", userId), null, new FeedCallback() {
            @Override
            public void onComplete(Feed feed, JSONResult result, JSONRequest request) {
                feed.setLoadCommand(new UserPostFeedLoadCommand(userId, callback));
                callback.onComplete(feed, result, request);
            }
        });
    }

    public static final JSONRequest requestFeed(int offset, int limit, FeedLoadCommand command, final FeedCallback callback){
        // The command supplies the scope, key or user parameters, and limit and offset are added
        // here as strings.
        RequestQuery query = command.getRequestQuery();
        query.put("limit", String.valueOf(limit));
        query.put("offset", String.valueOf(offset));
        return JSONRequest.executeGETAsync(ServiceRequest.getDefaultPath(OBJECT), query, new FeedCallback() {
            @Override
            public void onComplete(Feed feed, JSONResult result, JSONRequest request) {
                // Replaces whatever callback the command was built with, so later load-more
                // results reach this caller.
                command.callback = callback;
                feed.setLoadCommand(command);
                callback.onComplete(feed, result, request);
            }
        });
    }

    public Post getPost(int index){
        JSONObject post = null;
        try{
            // An index outside the array, or an element that is not an object, throws
            // JSONException. The exception is logged and the method returns null.
            post = json.getJSONObject(index);
        }catch(JSONException e){
            e.printStackTrace();
            Analytics.logException(e);
        }
        return post != null ? new Post(post):null;
    }

    @Override
    public String toString(){
        return json.toString();
    }

    public static final void save(String key, Feed feed){
        if(savedFeeds == null)
            savedFeeds = new HashMap<String, Feed>();
        // The first save wins: a second feed under the same key is ignored until remove(key) is
        // called.
        if(!savedFeeds.containsKey(key))
            savedFeeds.put(key, feed);
    }

    public static final Feed get(String key){
        // Null when nothing has been saved yet or the key is absent.
        return savedFeeds == null ? null: savedFeeds.get(key);
    }

    public static final void remove(String key){
        if(savedFeeds != null){
            savedFeeds.remove(key);
        }
    }

    public int length(){
        return json.length();
    }

    public void append(Feed feed){
        // Copies the other feed's elements to the end in order, leaving the other feed unchanged.
        for(int i=0;i<feed.getJSONArray().length(); i++){
            json.put(feed.getJSONArray().optJSONObject(i));
        }
    }

    public int delete(String id){
        int index = -1;
        // Rebuilds the array without matches rather than removing in place. Example: ids a, b, c
        // with id "B" leaves a, c and returns 1. With duplicates all matches are dropped and the
        // last index is returned; -1 means nothing matched.
        JSONArray newArr = new JSONArray();
        for(int i=0; i<json.length(); i++){
            JSONObject post = json.optJSONObject(i);
            if(id.equalsIgnoreCase(post.optString("_id"))){
                index = i;
            }else{
                newArr.put(post);
            }
        }
        json = newArr;
        return index;
    }

    public void notifyChanged() {
        // Observable.notifyObservers does nothing unless the changed flag is set first.
        setChanged();
        notifyObservers();
    }

    /**
     * Returns null and sends nothing if no load command is attached. Otherwise the offset is the
     * current length, so 20 loaded posts with limit 10 request offset 20 and limit 10.
     */
    public JSONRequest requestLoadMore(int limit) {
        JSONRequest loadRequest = null;
        if(command != null) {
            RequestQuery query = command.getRequestQuery();
            query.put("limit", String.valueOf(limit));
            query.put("offset", String.valueOf(getJSONArray().length()));
            loadRequest = JSONRequest.executeGETAsync(ServiceRequest.getDefaultPath(OBJECT), query, new FeedCallback() {
                @Override
                public void onComplete(final Feed feed, final JSONResult result, JSONRequest request) {
                    //Ignore if multiple results at a time
                    Object offset = request.getQueries().get("offset");
                    // The offset is read back from the request, where it may be a String or an
                    // Integer.
                    int intOffset = offset instanceof String ? Integer.parseInt((String) offset) : ((Integer) offset).intValue();
                    // Drops stale responses. If two load-mores both ask for offset 20, the first
                    // appends and makes the length 30, so the second is ignored because 20 < 30.
                    boolean validRequest = intOffset >= Feed.this.length();
                    if(validRequest) {
                        if (feed != null) {
                            // onResultAppend runs before the page is merged, so the callback still
                            // sees the old length.
                            if(command.getCallback() != null)
                                command.getCallback().onResultAppend();
                            append(feed);
                            // The page's hasMore, computed by FeedCallback from the page length,
                            // becomes the whole feed's.
                            setHasMore(feed.hasMore);
                            setState(FeedState.Appended);
                        }
                        // Passes the accumulated feed, not just the new page, to the callback.
                        if (command.getCallback() != null)
                            command.getCallback().onComplete(Feed.this, result, request);
                    }
                }
            });
            // Observers are told the feed is loading once the request has been started.
            setState(FeedState.LoadingMore);
        }
        return loadRequest;
    }

    public void setLoadCommand(FeedLoadCommand command){
        this.command = command;
    }

    public FeedLoadCommand getLoadCommand(){
        return command;
    }

    public FeedState getState(){
        return state;
    }

    private void setState(FeedState state){
        this.state = state;
        notifyChanged();
    }

    public enum FeedState{
        //NetworkState
        LoadingMore
        //EventState
        , Appended
        , PostDeleted
        , Created
    }

    /**
     * Fixes the array-response handling so subclasses implement only the Feed overload. An error
     * or a non-array result yields an empty feed, never null.
     */
    public static abstract class FeedCallback extends JSONCallback.JSONArrayCallback{
        @Override
        public final void onComplete(JSONResult result, JSONRequest request) {
            Feed feed = new Feed(new JSONArray());
            if (result != null && !result.hasError()) {
                Object data = result.getData();
                if (data != null && data instanceof JSONArray) {
                    JSONArray arr = (JSONArray) data;
                    feed = new Feed(arr);
                }
            }
            // The limit is read back from the request and may be a String or an Integer.
            Object limit = request.getQueries().get("limit");
            int limitInt;
            if(limit instanceof String)
                limitInt = Integer.parseInt((String) limit);
            else
                limitInt = (Integer)limit;
            // A full page means more may follow. With limit 10, a page of 10 posts sets true,
            // while 7 posts, or a failed request with 0 posts, sets false.
            feed.setHasMore(feed.length() == limitInt);

            onComplete(feed, result, request);
        }

        public abstract void onComplete(Feed feed, JSONResult result, JSONRequest request);

        /**
         * Hook that requestLoadMore calls just before a page is appended; it does nothing by
         * default.
         */
        public void onResultAppend(){

        }
    }

    /**
     * Describes how to build the feed query and which callback receives load-more results;
     * requestFeed may replace that callback.
     */
    public static abstract class FeedLoadCommand {
        private FeedCallback callback;

        FeedCallback getCallback(){
            return callback;
        }

        FeedLoadCommand(FeedCallback callback){
            this.callback = callback;
        }

        /**
         * Each subclass's getRequestQuery passes its getFunction() result as the service function.
         */
        abstract String getFunction();
        abstract RequestQuery getRequestQuery();
    }

    /**
     * Scope load command
     *
     */
    public static class ScopeFeedLoadCommand extends FeedLoadCommand{
        private String scope;
        private String itemType;

        public ScopeFeedLoadCommand(String scope, String itemType, FeedCallback callback) {
            super(callback);
            this.scope = scope;
            this.itemType = itemType;
        }

        public void setScope(String scope){
            this.scope = scope;
        }

        public String getScope(){
            return scope;
        }

        public void setItemType(String itemType){
            this.itemType = itemType;
        }

        public String getItemType(){
            return itemType;
        }

        @Override
        String getFunction() {
            return "get";
        }

        @Override
        RequestQuery getRequestQuery() {
            // The query carries scope, itemType as tag_type, and a fixed time_range of "default".
            // Setter changes take effect from the next load.
            return ServiceRequest.getDefaultQuery(OBJECT, getFunction(), "scope", scope, "tag_type", itemType, "time_range", "default");
        }
    }


    /**
     * Use for channels and actual merchants
     *
     */
    public static class ChannelFeedLoadCommand extends FeedLoadCommand {
        Channel channel;
        String key;

        public Channel getChannel() {
            return channel;
        }

        public void setChannel(Channel channel) {
            this.channel = channel;
            // The key is copied from the channel when it is assigned, so the query uses the
            // channel's key as it was at that moment.
            this.key = channel.getKey();
        }

        public String getKey(){
            return key;
        }

        /**
         * This constructor leaves channel null; only the key is sent.
         */
        public ChannelFeedLoadCommand(String key, FeedCallback callback) {
            super(callback);
            this.key = key;
        }

        public ChannelFeedLoadCommand(Channel channel, FeedCallback callback){
            super(callback);
            setChannel(channel);
        }

        @Override
        String getFunction() {
            return "get";
        }

        @Override
        RequestQuery getRequestQuery() {
            return ServiceRequest.getDefaultQuery(OBJECT, getFunction(), "key", key);
        }

    }

    /**
     * Loads a merchant's channel feed
     * function name -- getByMerchant
     *
     */
    public static class MerchantFeedLoadCommand extends Feed.ChannelFeedLoadCommand {
        /**
         * This command reuses ChannelFeedLoadCommand.getRequestQuery, which picks up
         * "getByMerchant" through the overridden getFunction() and sends the key of the merchant's
         * channel.
         */
        private User merchant = null;
        /**
         * Defaults to true; the three-argument constructor overrides it.
         */
        boolean lookOrProduct = true;

        public MerchantFeedLoadCommand(User merchant, FeedCallback callback) {
            super(merchant.getMerchantChannel(), callback);
            setMerchant(merchant);
        }

        public MerchantFeedLoadCommand(User merchant, boolean lookOrProduct, FeedCallback callback){
            super(merchant.getMerchantChannel(), callback);
            setMerchant(merchant);
            this.lookOrProduct = lookOrProduct;
        }

        public void setMerchant(User merchant){
            this.merchant = merchant;
            this.channel = merchant.getMerchantChannel();
        }

        public User getMerchant(){
            return merchant;
        }

        @Override
        String getFunction() {
            return "getByMerchant";
        }

        public boolean isLookOrProduct() {
            return lookOrProduct;
        }

        public void setLookOrProduct(boolean lookOrProduct){
            this.lookOrProduct = lookOrProduct;
        }
    }

    public static class UserPostFeedLoadCommand extends FeedLoadCommand{
        String userId;

        public UserPostFeedLoadCommand(String userId, FeedCallback callback){
            super(callback);
            this.userId = userId;
        }

        @Override
        String getFunction() {
            return "getUserPosts";
        }

        @Override
        RequestQuery getRequestQuery() {
            // Uses the same function as requestUserPosts, so load-more continues the same user's
            // posts.
            return ServiceRequest.getDefaultQuery(OBJECT, getFunction(), "user_id", userId);
        }
    }
}
