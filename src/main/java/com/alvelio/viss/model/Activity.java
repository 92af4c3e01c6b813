/*
 * Wraps one activity-log JSON record and fetches lists of them asynchronously, either for the
 * users the signed-in account follows or for a given user id. Each JSON array element of a
 * response becomes an Activity through ActivityListCallback. The inherited getActionType()
 * classifies the record from its "type" and "from" fields, and hasPostImage() and getProfileURL()
 * switch on that result. The subject and object accessors read the "from" and "to" user objects.
 */
package com.alvelio.viss.model;

import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.SimpleJSONArrayCallback;
import com.alvelio.viss.util.ServiceRequest;

import org.json.JSONObject;

/**
 * Object class of activity
 *
 */
public class Activity extends Event{
    //Network
    static final String OBJECT = "activity-logs";

    public Activity(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /**
     * Pages through followed users' activity with function "getFollowing". The function name is
     * passed both as the query's function argument and as an explicit "function" pair, and user_id
     * is the id of the signed-in profile from AccountManager.
     */
    public static void requestFriendsActivities(int offset, int limit, ActivityListCallback callback) {
        String function = "getFollowing";
        JSONRequest.executeRequestAsync(ServiceRequest.getDefaultPath(OBJECT), false, ServiceRequest.getDefaultQuery(OBJECT, function, "function", function, "offset", String.valueOf(offset), "limit", String.valueOf(limit), "user_id", AccountManager.getInstance().getUserProfile().getId()), null, callback);
    }

    /**
     * Same request shape as requestFriendsActivities but with function "get" and the caller's
     * userId, so any user's log can be paged by offset and limit.
     */
    public static void requestActivity(String userId, int offset, int limit, ActivityListCallback callback) {
        String function = "get";
        JSONRequest.executeRequestAsync(ServiceRequest.getDefaultPath(OBJECT), false, ServiceRequest.getDefaultQuery(OBJECT, function, "function", function, "offset", String.valueOf(offset), "limit", String.valueOf(limit), "user_id", userId), null, callback);
    }

    /**
     * True for the eight action types tied to a post. A type that getActionType() does not
     * recognise (null) has none.
     */
    public final boolean hasPostImage(){
        boolean hasPost = false;
        // The guard is required because switching on a null enum throws NullPointerException.
        if(getActionType() != null)
        switch(getActionType()){
            case ActivityAddPost:
            case ActivityCommentAction:
            case ActivityIsCommentAction:
            case ActivityFeatured:
            case ActivityLikeAction:
            case ActivityIsLikeAction:
            case ActivityTagAction:
            case ActivityIsTagAction:
                hasPost = true;
                break;
            default:
                break;
        }
        return hasPost;
    }

    /**
     * Returns the other party's picture: the "from" user's for subject-side types and the "to"
     * user's for object-side types. It is null when that user is the viewer, when the type is
     * ActivityFeatured or ActivityBadge, or when the type is unrecognised. Example: someone else's
     * like-a-post maps to ActivityIsLikeAction, so the liker's "social_profile_pic" is returned
     * unless the liker is viewerUserId.
     */
    @Override
    public final String getProfileURL(String viewerUserId){
        String profileURL = null;
        if(getActionType() != null)
        switch(getActionType()){
            case ActivityAddPost:
            case ActivityCommentAction:
            case ActivityIsCommentAction:
            case ActivityIsLikeAction:
            case ActivityTagAction:
            case ActivityIsFollowedAction:
            case ActivityFriendJoined:
            case ActivityLikeCommentAction:
                if(!isSubjectViewingUser(viewerUserId)){
                    profileURL = getSubjectUser().optString("social_profile_pic");
                }
                break;
            case ActivityLikeAction:
            case ActivityIsTagAction:
            case ActivityFollowAction:
                if(!isObjectViewingUser(viewerUserId)){
                    profileURL = getObjectUser().optString("social_profile_pic");
                }
                break;
            default:
                break;
        }
        return profileURL;
    }

    @Override
    public boolean isSubjectCurrentUser() {
        // hasAccount() is checked first, so getUserProfile() is reached only when an account
        // exists.
        return AccountManager.getInstance().hasAccount() && getSubjectUser().optString("_id").equals(AccountManager.getInstance().getUserProfile().getId());
    }

    @Override
    public boolean isObjectCurrentUser() {
        return AccountManager.getInstance().hasAccount() && getObjectUser().optString("_id").equals(AccountManager.getInstance().getUserProfile().getId());
    }

    public JSONObject getSubjectUser(){
        // "from" is the acting user; an empty JSONObject is passed to JPath.parse as the default
        // value.
        return JPath.parse(json, "from", new JSONObject());
    }

    public JSONObject getObjectUser(){
        return JPath.parse(json, "to", new JSONObject());
    }

    @Override
    public long getCreatedTime() {
        // created_time is in seconds, so 1500 becomes 1500000 milliseconds; a missing field gives
        // 0.
        return json.optLong("created_time") * 1000;
    }

    @Override
    public String getSubjectName() {
        return getSubjectUser().optString("name");
    }

    @Override
    public String getObjectName() {
        return getObjectUser().optString("name");
    }

    @Override
    public boolean isSubjectViewingUser(String viewerUserId) {
        // A null viewerUserId never matches, since String.equals(null) is false.
        return getSubjectUser().optString("_id").equals(viewerUserId);
    }

    @Override
    public boolean isObjectViewingUser(String viewerUserId) {
        return getObjectUser().optString("_id").equals(viewerUserId);
    }

    /**
     * Supplies getObject so SimpleJSONArrayCallback can build one Activity per element of the
     * response array.
     */
    public static abstract class ActivityListCallback extends SimpleJSONArrayCallback<Activity> {
        @Override
        public Activity getObject(JSONObject object) {
            return new Activity(object);
        }
    }


}
