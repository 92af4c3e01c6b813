package com.alvelio.viss.util;

import com.alvelio.viss.AppData;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.UserProfile;
import com.alvelio.viss.commons.network.JSONCallback;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.commons.network.RequestQuery;
import com.alvelio.viss.model.Feed;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the paths and queries of the app's two API roots and runs the calls that have no model
 * class. Every query names its function and carries the locale; with an account it also carries
 * session_user_id and session_token, because no cookies are sent. The synchronous calls block, so
 * they must run off the main thread.
 */
public class ServiceRequest {
	private static final String OBJECT_USERS = "users";
	private static final String OBJECT_POSTS = "posts";
	private static final String OBJECT_COMMENTS = "comments";
	private static final String OBJECT_FEED = "feed";
	private static final String OBJECT_SEARCH = "search";
	private static final String OBJECT_FEEDBACK = "feedback";
	private static final String OBJECT_SURVEY = "survey";

	private static String locale = null;

	public static void setLocale(String locale) {
		ServiceRequest.locale = locale;
	}

	// PATHS AND QUERIES =============================================================================

	public static String getDefaultPath(String object) {
		return AppData.getDefaultApiRoot() + object;
	}

	public static String getDefaultPath(String object, String id) {
		return getDefaultPath(object) + "/" + id;
	}

	public static String getCheckoutPath(String object) {
		return AppData.getCheckoutApiRoot() + object;
	}

	public static String getCheckoutPath(String object, String id) {
		return getCheckoutPath(object) + "/" + id;
	}

	/**
	 * A fresh query each call, so callers may put more pairs into it. Pairs with a null value are
	 * left out.
	 */
	public static RequestQuery getDefaultQuery(String object, String function, String... nameValuePairs) {
		RequestQuery query = new RequestQuery("function", function);
		query.append(nameValuePairs);
		AccountManager accountManager = AccountManager.getInstance();
		if (accountManager.hasAccount()) {
			UserProfile profile = accountManager.getUserProfile();
			query.put("session_user_id", profile.getId());
			query.put("session_token", profile.getUserToken());
		}
		if (locale != null) {
			query.put("locale", locale);
		}
		return query;
	}

	/**
	 * Like getDefaultQuery; a non-null id is also sent as "id".
	 */
	public static RequestQuery getCheckoutDefaultQuery(String object, String function, String id, String... nameValuePairs) {
		RequestQuery query = getDefaultQuery(object, function, nameValuePairs);
		if (id != null) {
			query.put("id", id);
		}
		return query;
	}

	// ACCOUNT =======================================================================================

	/**
	 * Creates an account, or links the platform in source to the signed-in account. Returns the
	 * profile, or null on failure.
	 */
	public static JSONObject register(JSONObject fields, JSONObject userInfo, String source) {
		RequestQuery query = getDefaultQuery(OBJECT_USERS, "register",
				"fields", fields.toString(),
				"user_info", userInfo.toString(),
				"source", source);
		return getDataObject(JSONRequest.requestPOST(getDefaultPath(OBJECT_USERS), query, null));
	}

	public static boolean logout() {
		RequestQuery query = getDefaultQuery(OBJECT_USERS, "logout");
		return hasData(JSONRequest.requestPOST(getMyPath(), query, null));
	}

	public static boolean updateUserProfile(JSONObject user) {
		RequestQuery query = getDefaultQuery(OBJECT_USERS, "update", "fields", user.toString());
		return hasData(JSONRequest.requestPOST(getMyPath(), query, null));
	}

	/**
	 * Returns the updated profile, or null on failure.
	 */
	public static JSONObject uploadProfileImage(String path) {
		RequestQuery query = getDefaultQuery(OBJECT_USERS, "uploadProfileImage");
		return getDataObject(JSONRequest.requestPOST(getMyPath(), query, path));
	}

	public static JSONObject uploadCoverImage(String path) {
		RequestQuery query = getDefaultQuery(OBJECT_USERS, "uploadCoverImage");
		return getDataObject(JSONRequest.requestPOST(getMyPath(), query, path));
	}

	/**
	 * userIds is one id or several joined by commas.
	 */
	public static boolean followUser(String userIds, boolean follow) {
		RequestQuery query = getDefaultQuery(OBJECT_USERS, "follow",
				"user_id", userIds,
				"follow", String.valueOf(follow));
		return hasData(JSONRequest.requestPOST(getDefaultPath(OBJECT_USERS), query, null));
	}

	/**
	 * Returns the whole reply; the suggestions are its "data" array.
	 */
	public static JSONObject findFriends(String source) {
		RequestQuery query = getDefaultQuery(OBJECT_USERS, "findFriends", "source", source);
		return JSONRequest.requestGET(getMyPath(), query);
	}

	public static boolean submitInvites(JSONObject inviteInfo, String source) {
		RequestQuery query = getDefaultQuery(OBJECT_USERS, "submitInvites",
				"invites", inviteInfo.toString(),
				"source", source);
		return hasData(JSONRequest.requestPOST(getMyPath(), query, null));
	}

	/**
	 * Photos of the signed-in user's linked Instagram account, each {width, height, source, thumb}.
	 */
	public static JSONArray instagramPhotos(int offset, int limit) {
		RequestQuery query = getDefaultQuery(OBJECT_USERS, "getInstagramPhotos",
				"offset", String.valueOf(offset),
				"limit", String.valueOf(limit));
		return getDataArray(JSONRequest.requestGET(getMyPath(), query));
	}

	public static boolean surveyExists() {
		RequestQuery query = getDefaultQuery(OBJECT_SURVEY, "exists");
		JSONResult result = new JSONResult(JSONRequest.requestGET(getDefaultPath(OBJECT_SURVEY), query));
		return !result.hasError() && Boolean.TRUE.equals(result.getData());
	}

	public static JSONRequest feedback(String message, JSONCallback.JSONObjectCallback callback) {
		RequestQuery query = getDefaultQuery(OBJECT_FEEDBACK, "add", "message", message);
		return JSONRequest.executePOSTAsync(getDefaultPath(OBJECT_FEEDBACK), query, null, callback);
	}

	// POSTS =========================================================================================

	public static boolean likePost(String postId, boolean like) {
		RequestQuery query = getDefaultQuery(OBJECT_POSTS, "like", "like", String.valueOf(like));
		return hasData(JSONRequest.requestPOST(getDefaultPath(OBJECT_POSTS, postId), query, null));
	}

	public static boolean likeComment(String commentId, boolean like) {
		RequestQuery query = getDefaultQuery(OBJECT_COMMENTS, "like", "like", String.valueOf(like));
		return hasData(JSONRequest.requestPOST(getDefaultPath(OBJECT_COMMENTS, commentId), query, null));
	}

	/**
	 * Sends the image as the multipart part "photo". Multipart values must be strings, so JSON
	 * values such as tags and social go as JSON text. Returns the new post, or null on failure.
	 */
	public static JSONObject uploadPost(String imagePath, JSONObject fields) {
		RequestQuery query = getDefaultQuery(OBJECT_POSTS, "upload");
		if (fields != null) {
			for (Iterator<String> it = fields.keys(); it.hasNext();) {
				String key = it.next();
				query.put(key, fields.opt(key).toString());
			}
		}
		return getDataObject(JSONRequest.requestPOST(getDefaultPath(OBJECT_POSTS), query, imagePath));
	}

	public static JSONRequest getGallery(String userId, int offset, int limit, Feed.FeedCallback callback) {
		return Feed.requestUserPosts(offset, limit, callback, userId);
	}

	/**
	 * Posts carrying the tag tagId, newest first.
	 */
	public static JSONRequest searchPost(String tagId, int offset, int limit, Feed.FeedCallback callback) {
		RequestQuery query = getDefaultQuery(OBJECT_FEED, "getByTag",
				"tag_id", tagId,
				"limit", String.valueOf(limit),
				"offset", String.valueOf(offset));
		return JSONRequest.executeGETAsync(getDefaultPath(OBJECT_FEED), query, callback);
	}

	/**
	 * Users and tags whose names contain text; null on failure.
	 */
	public static JSONArray search(String text) {
		RequestQuery query = getDefaultQuery(OBJECT_SEARCH, "get", "query", text);
		return getDataArray(JSONRequest.requestGET(getDefaultPath(OBJECT_SEARCH), query));
	}

	// HELPERS =======================================================================================

	private static String getMyPath() {
		AccountManager accountManager = AccountManager.getInstance();
		return accountManager.hasAccount() ? getDefaultPath(OBJECT_USERS, accountManager.getUserProfile().getId()) : getDefaultPath(OBJECT_USERS);
	}

	private static boolean hasData(JSONObject json) {
		JSONResult result = new JSONResult(json);
		return !result.hasError() && result.getData() != null && result.getData() != JSONObject.NULL;
	}

	private static JSONObject getDataObject(JSONObject json) {
		JSONResult result = new JSONResult(json);
		return (!result.hasError() && result.getData() instanceof JSONObject) ? (JSONObject) result.getData() : null;
	}

	private static JSONArray getDataArray(JSONObject json) {
		JSONResult result = new JSONResult(json);
		return (!result.hasError() && result.getData() instanceof JSONArray) ? (JSONArray) result.getData() : null;
	}
}
