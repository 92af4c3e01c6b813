// Stand-in for the Facebook SDK 3: signs in and answers for the stand-in account in stand-in-accounts.properties; nothing leaves the machine.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

import standin.StandInAccounts;

/**
 * A Graph request, answered by the stand-in from the stand-in account: "me" (the profile, or the
 * fields named in the "fields" parameter, e.g. picture {data:{url}}), "me/albums" (its profile
 * album), "<album>/photos" (the account's picture) and any POST of the signed-in user (a new
 * id). Callbacks run on the main looper.
 */
public class Request {
    private static final String[] DEFAULT_FIELDS = { "id", "name", "first_name", "last_name", "email" };
    private static final AtomicLong objectIds = new AtomicLong(System.currentTimeMillis());

    private final Session session;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;
    private GraphObject graphObject;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, null, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
                }
            }
        });
    }

    public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
        newMeRequest(session, callback).executeAsync();
    }

    public static void executeGraphPathRequestAsync(Session session, String graphPath, Callback callback) {
        new Request(session, graphPath, null, null, callback).executeAsync();
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public final void setGraphObject(GraphObject graphObject) {
        this.graphObject = graphObject;
    }

    /**
     * Returns nothing and posts the request to the main looper, where the SDK returns a
     * RequestAsyncTask that sends it over the network in the background.
     */
    public final void executeAsync() {
        RequestBatch batch = new RequestBatch();
        batch.add(this);
        batch.executeAsync();
    }

    final Callback getCallback() {
        return callback;
    }

    /**
     * Answered on the device from StandInAccounts, never over HTTP as in the SDK. Paths not
     * handled below give error 803, and so does a POST to an object other than the signed-in user.
     */
    final Response respond() {
        if (session == null) {
            return error(2500, "An active access token must be used to query information about the current user.");
        }
        if (!session.isOpened()) {
            return error(-1, "Session provided to a Request in un-opened state.");
        }
        try {
            String id = StandInAccounts.get("facebook.id");
            String[] parts = graphPath.split("/");
            boolean self = parts[0].equals("me") || parts[0].equals(id);
            if (httpMethod == HttpMethod.POST) {
                if (self) {
                    // The POST is not stored: its new id comes only from the clock-seeded counter,
                    // and later GET requests never return it.
                    return answer(new JSONObject().put("id", id + "_" + objectIds.incrementAndGet()));
                }
            } else if (self && parts.length == 1) {
                return answer(user(parameters.getString("fields")));
            } else if (self && parts.length == 2 && parts[1].equals("albums")) {
                JSONObject album = new JSONObject().put("id", id + "_profile").put("name", "Profile Pictures")
                        .put("type", "profile").put("count", 1);
                return answer(new JSONObject().put("data", new JSONArray().put(album)));
            } else if (parts.length == 2 && parts[1].equals("photos") && (self || parts[0].equals(id + "_profile"))) {
                return answer(new JSONObject().put("data", new JSONArray().put(photo(id))));
            }
            return error(803, "(#803) Some of the aliases you requested do not exist: " + graphPath);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject user(String fields) throws JSONException {
        JSONObject profile = new JSONObject();
        for (String field : DEFAULT_FIELDS) {
            profile.put(field, StandInAccounts.get("facebook." + field));
        }
        profile.put("picture", new JSONObject().put("data",
                new JSONObject().put("url", StandInAccounts.get("facebook.picture")).put("is_silhouette", false)));
        if (fields == null || fields.length() == 0) {
            profile.remove("picture");
            return profile;
        }
        JSONObject user = new JSONObject().put("id", profile.get("id"));
        for (String field : fields.split(",")) {
            if (profile.has(field.trim())) {
                user.put(field.trim(), profile.get(field.trim()));
            }
        }
        return user;
    }

    private static JSONObject photo(String id) throws JSONException {
        String url = StandInAccounts.get("facebook.picture");
        int width = Integer.parseInt(StandInAccounts.get("facebook.picture.width"));
        int height = Integer.parseInt(StandInAccounts.get("facebook.picture.height"));
        JSONObject image = new JSONObject().put("width", width).put("height", height).put("source", url);
        return new JSONObject().put("id", id + "_photo").put("picture", url).put("source", url)
                .put("width", width).put("height", height).put("images", new JSONArray().put(image));
    }

    private static Response answer(JSONObject json) {
        return new Response(GraphObject.Factory.create(json, GraphObject.class), null);
    }

    private static Response error(int code, String message) {
        return new Response(null, new FacebookRequestError(code, message));
    }
}
