/*
 * Wraps one comment JSON object and issues comment requests for a post: a paged GET of existing
 * comments and a POST that adds one. Both methods return the JSONRequest to the caller.
 * CommentListCallback turns each array element into a Comment, and CommentCallback wraps a single
 * object response.
 */
package com.alvelio.viss.model;

import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.SimpleJSONArrayCallback;
import com.alvelio.viss.commons.network.SimpleJSONObjectCallback;
import com.alvelio.viss.util.ServiceRequest;

import org.json.JSONObject;

/**
 * Object class of comments
 *
 */
public class Comment {
    //Network
    private static final String OBJECT = "comments";
    private JSONObject json;

    public JSONObject getJSONObject() {
        return json;
    }

    public Comment(JSONObject json) {
        this.json = json;
    }

    public static JSONRequest requestComments(String postId, int offset, int limit, CommentListCallback callback) {
        String function = "get";
        // Parameters go in the order post_id, limit, offset, with both numbers converted to
        // strings.
        return JSONRequest.executeGETAsync(ServiceRequest.getDefaultPath(OBJECT), ServiceRequest.getDefaultQuery(OBJECT, function, "post_id", postId, "limit", String.valueOf(limit), "offset", String.valueOf(offset)), callback);
    }

    public static JSONRequest requestNewComment(String postId, String comment, CommentCallback callback) {
        String function = "add";
        // The comment text travels as a query parameter alongside post_id, and the fourth argument
        // is null.
        return JSONRequest.executePOSTAsync(ServiceRequest.getDefaultPath(OBJECT), ServiceRequest.getDefaultQuery(OBJECT, function, "post_id", postId, "comment", comment), null, callback);
    }

    public static abstract class CommentListCallback extends SimpleJSONArrayCallback<Comment> {
        @Override
        public Comment getObject(JSONObject object) {
            return new Comment(object);
        }
    }

    /**
     * Used for the add call, whose response is one JSON object rather than an array.
     */
    public static abstract class CommentCallback extends SimpleJSONObjectCallback<Comment> {
        @Override
        public Comment getObject(JSONObject json) {
            return new Comment(json);
        }
    }
}
