/*
 * An Event backed by one notification JSON record, in which the signed-in user is always treated
 * as the receiver: the object-side checks return true and the subject-side ones false.
 * getActionType() maps the notification's own type strings and falls back to Event's mapping. The
 * subject name comes from the first entry of "message_args". Notifications are fetched with
 * function "get", and readAll is sent with no callback.
 */
package com.alvelio.viss.model;

import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.SimpleJSONArrayCallback;
import com.alvelio.viss.util.ServiceRequest;

import org.json.JSONObject;

/**
 * Object class of notifications
 *
 */
public class Notification extends Event{
    //Network
    private static final String OBJECT = "notifications";

    public Notification(JSONObject json) {
        this.json = json;
    }

    public static void requestMyNotifications(NotificationListCallback callback) {
        String function = "get";
        JSONRequest.executeRequestAsync(ServiceRequest.getDefaultPath(OBJECT), false, ServiceRequest.getDefaultQuery(OBJECT, function), null, callback);
    }

    public static void requestReadAll(){
        String function = "readAll";
        // No callback is passed, so the response is not handled; the second argument is true here,
        // unlike in the other requests.
        JSONRequest.executeRequestAsync(ServiceRequest.getDefaultPath(OBJECT), true, ServiceRequest.getDefaultQuery(OBJECT, function), null, null);
    }

    @Override
    public String getSubjectName() {
        // The first element of the message_args array, or "" when it is missing.
        return JPath.parse(json, "message_args/[0]", "");
    }

    @Override
    public String getObjectName() {
        // No object name is kept, so callers receive null.
        return null;
    }

    @Override
    public boolean isSubjectCurrentUser() {
        return false;
    }

    @Override
    public boolean isObjectCurrentUser() {
        return true;
    }

    @Override
    public ActivityAction getActionType() {
        String action = json.optString("type");
        // Example: "liked" gives ActivityIsLikeAction and "got-a-badge" gives ActivityBadge. Any
        // other string, such as "add-a-post", goes to Event's mapping, which may return null.
        return "liked".equals(action) ? ActivityAction.ActivityIsLikeAction
                : ("commented".equals(action) ? ActivityAction.ActivityIsCommentAction
                : ("tagged".equals(action) ? ActivityAction.ActivityIsTagAction
                : ("followed".equals(action) ? ActivityAction.ActivityIsFollowedAction
                : ("like-a-comment".equals(action) ? ActivityAction.ActivityLikeCommentAction
                : ("got-a-badge".equals(action) ? ActivityAction.ActivityBadge
                : ("got-featured".equals(action) ? ActivityAction.ActivityFeatured
                : ("friend-joined".equals(action) ? ActivityAction.ActivityFriendJoined
                : super.getActionType())))))));
    }

    @Override
    public boolean isSubjectViewingUser(String viewerUserId) {
        return false;
    }

    @Override
    public boolean isObjectViewingUser(String viewerUserId) {
        return true;
    }

    @Override
    public String getProfileURL(String viewerUserId) {
        // No picture is provided, so callers get null for every notification.
        return null;
    }

    @Override
    public long getCreatedTime() {
        // The "time" field is in seconds; a missing value gives 0.
        return json.optLong("time") * 1000;
    }

    public boolean isRead(){
        // A missing "read" field counts as unread.
        return json.optBoolean("read");
    }

    public static abstract class NotificationListCallback extends SimpleJSONArrayCallback<Notification> {
        @Override
        public Notification getObject(JSONObject object) {
            return new Notification(object);
        }
    }



}
