/*
 * Wraps one user record from the server as a JSON object and offers static calls for login,
 * profiles, follower and following lists, liked posts and featured merchants. Each call builds a
 * path and query through ServiceRequest and starts an asynchronous request whose callback converts
 * the response; UserCallback and UserListCallback turn JSON into User objects, while liked posts
 * come back through Post.PostListCallback. The instance getters only read fields of the wrapped
 * JSON.
 */
package com.alvelio.viss.model;

import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.RequestQuery;
import com.alvelio.viss.commons.network.SimpleJSONArrayCallback;
import com.alvelio.viss.commons.network.SimpleJSONObjectCallback;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.ServiceRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

//
//DB object class
//ex) Post.java for object post and User.java for object user
public class User {
	/**
	 * The server's user record; getters use opt methods, so missing keys give empty, false or null
	 * values instead of exceptions.
	 */
	private JSONObject json;
	private static final String OBJECT = "users";
	
	// HELPER CLASSES ====================================
	public static abstract class UserCallback extends SimpleJSONObjectCallback<User>{

		@Override
		public User getObject(JSONObject json) {
			return new User(json);
		}
		
	}
	
	public static abstract class UserListCallback extends SimpleJSONArrayCallback<User>{
		@Override
		public User getObject(JSONObject object) {
			return new User(object);
		}
	}

	public JSONObject getJSONObject(){
		return json;
	}
	
	public User(JSONObject data){
		json = data;
	}
	
	// STATIC METHODS
	public static JSONRequest login(JSONObject user, String socialNetwork, UserCallback callback){
		String function="isConnected";
		String body = "";
		try {
			JSONObject bodyObj = new JSONObject();
			bodyObj.put(socialNetwork, user);
			body = bodyObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			HashMap<String, String> params = new HashMap<>();
			params.put("social network", socialNetwork);
			params.put("profile", user==null?null:user.toString());
			Analytics.logEvent("Login_Profile_Error", params,false);
		}
		String path = ServiceRequest.getDefaultPath(OBJECT);
		// The function name is passed both as the query's method and again as an explicit function
		// parameter.
		RequestQuery query = ServiceRequest.getDefaultQuery(
				OBJECT,
				function,
				"function", function,
				"fields",body,
				"source", socialNetwork
		);
		return JSONRequest.executePOSTAsync(path, query, null,
				callback);
	}
	
	/**
	 * Same isConnected function as login, but with source email and the credentials as query
	 * parameters.
	 */
	public static final JSONRequest loginByEmail(String email, String password, UserCallback callback){
		String function="isConnected";
		String path = ServiceRequest.getDefaultPath(OBJECT);
		RequestQuery query = ServiceRequest.getDefaultQuery(
				OBJECT,
				function, 
				"source", "email",
				"email",email,
				"password",password
				);
		return JSONRequest.executePOSTAsync(path, query, null,
				callback);
	}

	public String getProfileURL(){
		return json.optString("social_profile_pic");
	}
	
	public String getName(){
		return json.optString("name");
	}
	
	public boolean isFollowing(){
		return json.optBoolean("is_following");
	}

	@Override
	public String toString() {
		return json.toString();
	}

	public static JSONRequest requestMyLikedPost(int offset, int limit, Post.PostListCallback callback) {
		// Path and query both use the signed-in profile's id from AccountManager, so a profile
		// must be loaded before calling; results arrive as Posts.
		String path = ServiceRequest.getCheckoutPath(OBJECT, AccountManager.getInstance().getUserProfile().getId());
		RequestQuery query = ServiceRequest.getCheckoutDefaultQuery(
				OBJECT,
				"getLikes",
				AccountManager.getInstance().getUserProfile().getId(),
				"limit", String.valueOf(limit),
				"offset", String.valueOf(offset));
		return JSONRequest.executeRequestAsync(path,false, query, null, callback);
	}
	
	public static JSONRequest requestProfile(String userId, UserCallback callback){
		String path = ServiceRequest.getDefaultPath(OBJECT, userId);
		RequestQuery query = ServiceRequest.getDefaultQuery(OBJECT, "get");
		return JSONRequest.executeGETAsync(path, query, callback);
	}

	public static JSONRequest requestFollowers(String userId, int offset, int limit, UserListCallback callback) {
		String path = ServiceRequest.getDefaultPath(OBJECT, userId);
		RequestQuery query = ServiceRequest.getDefaultQuery(OBJECT, "getFollowersList",
				"offset", String.valueOf(offset),
				"limit", String.valueOf(limit));
		return JSONRequest.executeGETAsync(path, query, callback);
	}

	public static JSONRequest requestFollowings(String userId, int offset, int limit, UserListCallback callback) {
		String path = ServiceRequest.getDefaultPath(OBJECT, userId);
		RequestQuery query = ServiceRequest.getDefaultQuery(OBJECT, "getFollowingList",
				"offset", String.valueOf(offset),
				"limit", String.valueOf(limit));
		return JSONRequest.executeGETAsync(path, query, callback);
	}


	private static final String OBJECT_SETTINGS = "settings";
	/**
	 * Goes to the settings resource through the checkout path and query, passing null where
	 * requestMyLikedPost passes the user id.
	 */
	public static final JSONRequest requestFeaturedMerchant(UserListCallback callback) {
		String function="getFeaturedMerchantUsers";
		String path = ServiceRequest.getCheckoutPath(OBJECT_SETTINGS);
		RequestQuery query = ServiceRequest.getCheckoutDefaultQuery(
				OBJECT_SETTINGS,
				function,
				null);
		return JSONRequest.executeGETAsync(path,
				query,
				callback);
	}

	public Channel getMerchantChannel() {
		JSONObject obj = json.optJSONObject("profile_channel");
		// Null when profile_channel is absent or not an object.
		return (obj!=null) ? new Channel(obj) : null;
	}

	public String getMerchantId() {
		// Empty string, not null, when there is no merchant id.
		return json.optString("profile_merchant_id", "");
	}
}
