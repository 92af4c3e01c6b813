/*
 * Base for timeline entries backed by one JSON object, shared by Activity and Notification, which
 * assign the package-visible json field in their constructors. getActionType() turns the record's
 * "type" string into an ActivityAction. It chooses the active or passive variant by whether the
 * "from" user's id equals the signed-in profile's id. Subclasses supply the subject, object,
 * timing and picture accessors.
 */
package com.alvelio.viss.model;

import com.alvelio.viss.account.AccountManager;

import org.json.JSONObject;

public abstract class Event {
    /**
     * Stays null until a subclass constructor sets it, and the accessors here dereference it.
     */
    JSONObject json;

    public JSONObject getJSONObject() {
        return json;
    }

    public ActivityAction getActionType(){
        ActivityAction actionType = null;
        String action = json.optString("type");
        JSONObject from = json.optJSONObject("from");

        // Example: type "like-a-post" with from._id equal to the current profile id yields
        // ActivityLikeAction. Any other sender, a missing "from" or no account yields
        // ActivityIsLikeAction.
        boolean activeAction = AccountManager.getInstance().hasAccount() && from != null && from.optString("_id").equals(AccountManager.getInstance().getUserProfile().getId());
        if("like-a-post".equals(action)) {
            if(activeAction)
                actionType = ActivityAction.ActivityLikeAction;
            else
                actionType = ActivityAction.ActivityIsLikeAction;
        }else if("add-a-comment".equals(action)) {
            if(activeAction)
                actionType = ActivityAction.ActivityCommentAction;
            else
                actionType = ActivityAction.ActivityIsCommentAction;
        }else if("add-a-tag".equals(action)){
            if (activeAction)
                actionType = ActivityAction.ActivityTagAction;
            else
                actionType = ActivityAction.ActivityIsTagAction;
        }else if("is-following".equals(action)){
            if (activeAction)
                actionType = ActivityAction.ActivityFollowAction;
            else
                actionType = ActivityAction.ActivityIsFollowedAction;
        }else if("add-a-post".equals(action)){
            // Posting has no passive variant, so the sender check is ignored here.
            actionType = ActivityAction.ActivityAddPost;
        }
        // Null for any other type string, so callers must check for null before switching on the
        // result.
        return actionType;
    }

    public abstract boolean isSubjectCurrentUser() ;

    public abstract boolean isObjectCurrentUser() ;

    public abstract boolean isSubjectViewingUser(String viewerUserId);

    public abstract boolean isObjectViewingUser(String viewerUserId);

    public abstract String getProfileURL(String viewerUserId);

    /**
     * return the time in milliseconds
     */
    public abstract long getCreatedTime();

    public abstract String getSubjectName();

    public abstract String getObjectName();
}
