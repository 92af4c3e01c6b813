/*
 * Wraps one post record from the server as a JSON object, reading fields on demand with defaults
 * and writing local state changes such as likes and tags straight back into it. Static methods
 * build a path and query through ServiceRequest and start asynchronous GET or POST requests, with
 * PostCallback and PostListCallback turning response JSON into Post objects. Comments are fetched
 * page by page and appended to an in-memory list owned by each Post. Deletion sends a request and
 * then notifies one shared observable with the post id.
 */
package com.alvelio.viss.model;

import com.alvelio.viss.AppData;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.RequestQuery;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.commons.network.SimpleJSONArrayCallback;
import com.alvelio.viss.commons.network.SimpleJSONObjectCallback;
import com.alvelio.viss.product.model.Product;
import com.alvelio.viss.util.ServiceRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post {
	private JSONObject json;
	/**
	 * Resource name passed to ServiceRequest for every post path and query built below.
	 */
	private static String OBJECT = "posts";
	// marks a change before each notify, so every notifyObservers call reaches the observers
	private static Observable deleteObservable = new Observable() {
		@Override
		public boolean hasChanged() {
			return true;
		}

		@Override
		public void notifyObservers(Object data) {
			setChanged();
			super.notifyObservers(data);
		}
	};

 	/**
 	 * Supplies getObject so a response JSON object becomes a Post; subclasses still provide the
 	 * rest of the callback.
 	 */
 	public static abstract class PostCallback extends
			SimpleJSONObjectCallback<Post> {

		@Override
		public Post getObject(JSONObject json) {
			return new Post(json);
		}

	}

	/**
	 * List counterpart of PostCallback, wrapping each JSON object it is given in a Post.
	 */
	public static abstract class PostListCallback extends
			SimpleJSONArrayCallback<Post> {
		@Override
		public Post getObject(JSONObject object) {
			return new Post(object);
		}
	}
	
	public JSONObject getJSONObject(){
		return json;
	}
	public void setJSONObject(JSONObject json){
		this.json=json;
	}
	
	public Post(JSONObject json){
		this.json = json;
	}

	public static JSONRequest requestPost(String postId, PostCallback callback){
		String path = ServiceRequest.getDefaultPath(OBJECT, postId);
		RequestQuery query = ServiceRequest.getDefaultQuery(OBJECT, "get");
		return JSONRequest.executeGETAsync(path, query, callback);
	}
	
	/**
	 * The tag arrays travel as JSON text in the add_tags and remove_tags query parameters; a null
	 * array throws on toString before any request starts.
	 */
	public static JSONRequest updateTag(String postId, JSONArray tagAdded,JSONArray tagDeleted, PostCallback callback){
		String path = ServiceRequest.getDefaultPath(OBJECT, postId);
		RequestQuery query = ServiceRequest.getDefaultQuery(OBJECT, "updateTags", 
				"add_tags", tagAdded.toString(),
				"remove_tags", tagDeleted.toString());
		return JSONRequest.executePOSTAsync(path, query, null, callback);
	}
	
	/**
	 * No callback is given, and observers get the post id as soon as the request is queued,
	 * without waiting for the server's answer.
	 */
	public static void deletePost(String postId){
		String path = ServiceRequest.getDefaultPath(OBJECT, postId);
		RequestQuery query = ServiceRequest.getDefaultQuery(OBJECT, "delete");
		JSONRequest.executePOSTAsync(path, query, null, null);
		getDeleteObservable().notifyObservers(postId);
	}
	// STATIC METHODS END =============================================================================
	
	public long getCreatedTime(){
		// created_time is read as seconds and scaled to milliseconds, e.g. 1500 becomes 1500000; a
		// missing field gives 0.
		return json.optLong("created_time") * 1000L;
	}
	
	public JSONObject getAuthor(){
		return JPath.parse(json, "created_by", new JSONObject());
	}
	
	public String toString(){
		return json.toString();
	}
	
	public boolean isLiked(){
		return json.optBoolean("liked");
	}
	
	/**
	 * Writes into the wrapped JSON, so later reads and anyone holding the same JSONObject see the
	 * new value; a JSONException is only printed.
	 */
	public void setLiked(boolean newStatus){
		try {
			json.put("liked", newStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject getColorPalette() {
		return json.optJSONObject("palette");
	}
	
	public String getBuyNowURL(){
		String url = JPath.parse(json, "buy_now/url", "");
		return url;
	}
	
	public JSONArray getTags(){
		JSONArray array = JPath.parse(json, "tags", new JSONArray());
		return array;
	}
	
	public void setTags(JSONArray tags){
		try {
			json.put("tags", tags);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public int getCommentCount() {
		return json.optInt("comment_count");
	}
	
	public JSONArray getCommentedUser(){
		// optJSONArray gives null when the comments key is missing or not an array.
		return json.optJSONArray("comments");
	}
	
	public boolean isCommented(){
		return json.optBoolean("commented");
	}
	
	public void setCommented(boolean isCommented){
		try {
			json.put("commented", isCommented);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getCaption(){
		return json.optString("post_caption");
	}
	
	public List<Product> getProducts(){
		List<Product> ret = new ArrayList<Product>();
		JSONArray productArr = JPath.parse(json, "products", new JSONArray());
		for(int i=0; i<productArr.length(); i++){
			ret.add(new Product(productArr.optJSONObject(i)));
		}
		return ret;
	}
	
	public int getLikeCount(){
		return json.optInt("like_count");
	}
	
	public void setLikeCount(int cnt){
		try {
			json.put("like_count", cnt);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isShopable() {
		// True with at least one product or a non-empty buy-now URL; getProducts builds a whole
		// list just for its size.
		return (getProducts().size()!=0) || !getBuyNowURL().equals("");
	}

	public boolean hasYoutubeVideo() {
		// Needs both an id and a thumbnail URL; either one alone counts as no video.
		return !getYoutubeId().equals("") && !getYoutubeThumbnail().equals("");
	}

	public String getYoutubeId(){
		return JPath.parse(json, "youtube/id", "");
	}

	public String getYoutubeThumbnail(){
		return JPath.parse(json, "youtube/images/thumb/url", "");
	}

	public String getPostURL() {
		// Built from the app's cookie domain and the post's _id over plain http.
		return "http://" + AppData.getCookieDomain() + "/posts/" + getJSONObject().optString("_id");
	}

	public boolean isDetailLoaded() {
		return json.optBoolean("detail_loaded");
	}

	public void setDetailLoaded(boolean t){
		try {
			json.put("detail_loaded", t);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return json.optString("_id");
	}

	public boolean hasMoreComments() {
		// Compares the server total with comments loaded so far, e.g. comment_count 25 with 18
		// loaded gives true.
		return getCommentCount()> comments.size();
	}

	/**
	 * Grows across requestComments calls and is never cleared here, so each loaded page is
	 * appended.
	 */
	List<Comment> comments = new ArrayList<Comment>();
	public JSONRequest requestComments(final Comment.CommentListCallback callback) {
		// The loaded count is the second argument and picks the page size: with 0 loaded it asks
		// for 18, then 6 per call, giving 18, 24, 30 loaded.
		return Comment.requestComments(getId(), comments.size(), comments.size() == 0 ?
						COMMENT_LOAD_LIMIT_FIRST_TIME : COMMENT_LOAD_LIMIT,
				new Comment.CommentListCallback() {

					@Override
					public void onComplete(List<Comment> result, JSONResult callResult,
										   JSONRequest request) {
						// Results are appended before the caller's callback runs, so getComments
						// already includes them there; a null result leaves the list unchanged.
						if (result != null)
							comments.addAll(result);
						if (callback != null)
							callback.onComplete(result, callResult, request);
					}
				}
		);
	}

	private static final int COMMENT_LOAD_LIMIT = 6;
	private static final int COMMENT_LOAD_LIMIT_FIRST_TIME = 18;
	public List<Comment> getComments(){
		return comments;
	}

	/**
	 * One observable shared by all posts; observers receive the deleted post's id as a String.
	 */
	public static final Observable getDeleteObservable() {
		return deleteObservable;
	}
}
