/*
 * Runs the account operations that AccountManager asks for through start intents, and reports each
 * result back through AccountManager's state and observer calls. onStartCommand picks a handler by
 * the intent's action. Social logins open a platform activity that replies through a shared
 * AccountResultReceiver. Email and social logins go through User request methods with callbacks.
 * Register, update and logout run ServiceRequest calls on AsyncTasks and apply the result in
 * onPostExecute. Each outcome sets an AccountState first and then calls notifyStateChanged, so
 * observers read the new state along with the JSON payload.
 */
package com.alvelio.viss.account;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.facebook.Session;
import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager.AccountState;
import com.alvelio.viss.account.AccountManager.SocialPlatform;
import com.alvelio.viss.account.SimplePlatformManager.RequestCallback;
import com.alvelio.viss.commons.network.HTTPRequest;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.model.User;
import com.alvelio.viss.model.User.UserCallback;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.ServiceRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountService extends Service {

	/**
	 * String field holding JSON string that represents User object
	 */
	public static final String KEY_USER_JSON_STRING = "user_map";
	/**
	 * Bundle key under which the platform activities return a serialized SocialPlatform next to
	 * the user JSON.
	 */
	public static final String KEY_SOCIAL_PLATFORM = "social_platform";

	public static final String ACTION_LOGIN_BY_FACEBOOK = "com.alvelio.viss.account.AccountService:action_login_by_facebook";
	public static final String ACTION_LOGIN_BY_SINA_WEIBO = "com.alvelio.viss.account.AccountService:action_login_by_sina_weibo";
	public static final String ACTION_LOGIN_BY_TENCENT = "com.alvelio.viss.account.AccountService:action_login_by_tencent";
	public static final String ACTION_LOGIN_BY_EMAIL = "com.alvelio.viss.account.AccountService:action_login_by_email";
	public static final String ACTION_LOGOUT = "com.alvelio.viss.account.AccountService:action_logout";
	public static final String ACTION_REGISTER = "com.alvelio.viss.account.AccountManager$AccountService:action_register";

	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_PASSWORD = "password";
	public static final String EXTRA_FIELDS = "fields";
	public static final String EXTRA_USER_INFO = "user_info";
	public static final String EXTRA_SOURCE = "source";

	/**
	 * Created on the first social login and then reused, so every platform activity reports to the
	 * same receiver.
	 */
	AccountResultReceiver receiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Dispatches on exact string equality with the ACTION_ constants; an unknown or null
		// action does nothing.
		String action = intent.getAction();
		if (ACTION_LOGIN_BY_FACEBOOK.equals(action)) {
			loginByFacebook();
		} else if (ACTION_LOGIN_BY_SINA_WEIBO.equals(action)) {
			loginBySinaWeibo();
		} else if (ACTION_LOGIN_BY_TENCENT.equals(action)) {
			loginByTencent();
		} else if (ACTION_LOGIN_BY_EMAIL.equals(action)) {
			// An email login that lacks either extra is dropped without any notification.
			if (intent.hasExtra(EXTRA_EMAIL) && intent.hasExtra(EXTRA_PASSWORD)) {
				loginByEmail(intent.getStringExtra(EXTRA_EMAIL), intent.getStringExtra(EXTRA_PASSWORD));
			}
		} else if (ACTION_LOGOUT.equals(action)) {
			logout();
		} else if (ACTION_REGISTER.equals(action)) {
			try {
				// Malformed JSON in either extra only prints a stack trace, so observers get no
				// state change for that register request.
				JSONObject jsonFields = new JSONObject(intent.getStringExtra(EXTRA_FIELDS));
				JSONObject userInfo = new JSONObject(intent.getStringExtra(EXTRA_USER_INFO));
				String source = intent.getStringExtra(EXTRA_SOURCE);

				register(jsonFields, userInfo, source);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// START_NOT_STICKY means the system does not recreate the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	private void loginByFacebook() {
		Intent intent = new Intent(this, FacebookActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(FacebookActivity.ACTION_OPEN_SESSION);
		// The Handler is built on the thread running onStartCommand, so onReceiveResult runs on
		// that same main thread.
		if (receiver == null) {
			receiver = new AccountResultReceiver(new Handler());
		}
		intent.putExtra(FacebookActivity.RECEIVER, receiver);
		startActivity(intent);
	}

	private void loginBySinaWeibo() {
		Intent intent = new Intent(this, SinaWeiboActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(SinaWeiboActivity.ACTION_LOGIN);
		if (receiver == null) {
			receiver = new AccountResultReceiver(new Handler());
		}
		intent.putExtra(SinaWeiboActivity.RECEIVER, receiver);
		startActivity(intent);
	}

	private void loginByTencent() {
		Intent intent = new Intent(this, TencentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(TencentActivity.ACTION_LOGIN);
		if (receiver == null) {
			receiver = new AccountResultReceiver(new Handler());
		}
		intent.putExtra(TencentActivity.RECEIVER, receiver);
		startActivity(intent);
	}

	JSONRequest loginByEmailRequest;
	/**
	 * One callback instance serves every email login, so it must not hold per-request state.
	 */
	LoginByEmailUserCallback loginByEmailCallback = new LoginByEmailUserCallback();

	private void loginByEmail(String email, String password) {
		// Cancels any earlier email login before issuing a new one, so a repeated tap does not run
		// two requests side by side.
		if (loginByEmailRequest != null) {
			loginByEmailRequest.cancel();
		}
		loginByEmailRequest = User.loginByEmail(email, password, loginByEmailCallback);
	}

	private void logout() {
		SignoutAsyncTask task = new SignoutAsyncTask();
		task.execute();
	}

	private void register(JSONObject jsonFields, JSONObject jsonUserInfo, String source) {
		RegisterAsyncTask task = new RegisterAsyncTask();
		JSONObject params = new JSONObject();
		try {
			params.put("fields", jsonFields);
			params.put("user_info", jsonUserInfo);
			params.put("source", source);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The task only runs if at least one key went into params.
		if (params.length() != 0) {
			task.execute(params);
		}
	}
	
	/**
	 * Links a social platform to the account already logged in. It reads the profile from
	 * AccountManager without a null check, so a user must be logged in first. It adds the platform
	 * token to the user info and sends the existing ids as fields.
	 */
	public void update(SocialPlatform platform, JSONObject jsonUserInfo) {
		String tokenString;
		switch (platform) {
		case SocialPlatformFacebook:
			tokenString = Session.getActiveSession().getAccessToken();
			break;
		case SocialPlatformSinaWeibo:
			tokenString = SinaWeiboManager.getInstance().getAccessToken().getToken();
			break;
		case SocialPlatformTencent:
			tokenString = TencentManager.getInstance().getOAuth().getAccessToken();
			break;
		default:
			// SocialPlatformNone, or any other value, returns before any request is built.
			return;
		}
		try {
			jsonUserInfo.put("access_token", tokenString);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// The fields always carry the email, plus each platform id the profile already has. For
		// example, a profile linked to Facebook that now adds Weibo sends email and facebook_id.
		Map<String, Object> map = new HashMap<String, Object>();
		UserProfile userProfile = AccountManager.getInstance().getUserProfile();
		map.put("email", userProfile.getEmail());
		if (userProfile.hasFacebook()) {
			map.put("facebook_id", userProfile.getFacebookId());
		}
		if (userProfile.hasSinaWeibo()) {
			map.put("weibo_id", userProfile.getWeiboId());
		}
		if (userProfile.hasTencent()) {
			map.put("tencent_id", userProfile.getTencentId());
		}
		
		JSONObject jsonFields = new JSONObject(map);
		JSONObject params = new JSONObject();
		try {
			params.put("fields", jsonFields);
			params.put("user_info", jsonUserInfo);
			params.put("source", AccountManager.getNameOfSocialPlatform(platform));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (params.length() != 0) {
			UpdateAsyncTask task = new UpdateAsyncTask();
			task.execute(params);
		}
	}

	/**
	 * On success the server response becomes the profile (created or merged); a null result marks
	 * creation as failed and shows a toast.
	 */
	private class RegisterAsyncTask extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject object = params[0];
			JSONObject result = null;
			try {
				result = ServiceRequest.register(object.getJSONObject("fields"), object.getJSONObject("user_info"), object.optString("source"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				AccountManager.getInstance().updateUserProfile(AccountService.this, result, null);
			} else {
				AccountManager.getInstance().changeState(AccountState.AccountStateCreationFailed);
				AccountManager.getInstance().notifyStateChanged(null);
				Toast.makeText(AccountService.this, R.string.error_register_failed, Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Uses the same ServiceRequest.register call as registration. It keeps the params in a field
	 * so onPostExecute can tell observers which platform was involved.
	 */
	private class UpdateAsyncTask extends AsyncTask<JSONObject, Void, JSONObject> {
		JSONObject object;
		
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			// onPostExecute runs after doInBackground returns, so this field is set before it is
			// read.
			object = params[0];
			JSONObject result = null;
			try {
				result = ServiceRequest.register(object.getJSONObject("fields"), object.getJSONObject("user_info"), object.optString("source"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			String source = object.optString("source");
			Map<String, Object> map = new HashMap<String, Object>();
			// On success observers receive a map keyed by platform name, for example "weibo"
			// mapped to the user info sent. On failure the key is present with a null value and
			// the state is still AccountStateUpdated.
			if (result != null && result.length() != 0) {
				map.put(source, object.optJSONObject("user_info"));
				AccountManager.getInstance().updateUserProfile(AccountService.this, result, new JSONObject(map));
			} else {
				map.put(source, null);
				AccountManager.getInstance().changeState(AccountState.AccountStateUpdated);
				AccountManager.getInstance().notifyStateChanged(new JSONObject(map));
			}
		}

	}

	/**
	 * Handles social logins. A "user" object in the reply logs the user in; a reply without one
	 * means no account exists yet; a null User means the request failed.
	 */
	private class LoginUserCallback extends UserCallback {

		@Override
		public void onComplete(User object, JSONResult result, JSONRequest request) {
			Analytics.endTimedEvent("Login_Facebook");
			if (object != null) {
				JSONObject json = object.getJSONObject().optJSONObject("user");
				if (json != null) {
					AccountManager.getInstance().updateUserProfile(AccountService.this, json, null);
				} else {
					AccountManager.getInstance().changeState(AccountState.AccountStateNoAccount);
					Map<String, Object> map = new HashMap<String, Object>();
					// When no account exists, the "fields" query of the request is passed back to
					// observers under "json".
					map.put("json", request.getQueries().get("fields"));
					AccountManager.getInstance().notifyStateChanged(new JSONObject(map));
				}
			} else {
				AccountManager.getInstance().changeState(AccountState.AccountStateCreationFailed);
				AccountManager.getInstance().notifyStateChanged(null);
			}
		}
	}

	/**
	 * Tells three replies apart. A "user" key holding JSON null means no account for that email.
	 * Any other "user" value is the profile. A missing User or missing key counts as a failed
	 * login.
	 */
	private class LoginByEmailUserCallback extends UserCallback {

		@Override
		public void onComplete(User object, JSONResult result, JSONRequest request) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (object != null) {
				// When present, the User's JSON text is passed to observers under "data" in every
				// outcome.
				map.put("data", object.toString());
			}
			if (object != null && object.getJSONObject().has("user")) {
				if (object.getJSONObject().opt("user") == JSONObject.NULL) {
					AccountManager.getInstance().changeState(AccountState.AccountStateNoAccount);
					JSONObject jsonParams = new JSONObject();
					try {
						// The email and password from the request are passed to observers under
						// "json", so the flow that follows can reuse them.
						jsonParams.put("email", request.getQueries().get("email"));
						jsonParams.put("password", request.getQueries().get("password"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (jsonParams.length() != 0) {
						map.put("json", jsonParams);
					}
					AccountManager.getInstance().notifyStateChanged(new JSONObject(map));
				} else {
					JSONObject json = object.getJSONObject().optJSONObject("user");
					// Observers get the user JSON text under "user" besides "data"; the profile
					// itself is updated from the parsed object.
					map.put("user", json.toString());
					AccountManager.getInstance().updateUserProfile(AccountService.this, json, new JSONObject(map));
				}
			} else {
				AccountManager.getInstance().changeState(AccountState.AccountStateCreationFailed);
				AccountManager.getInstance().notifyStateChanged(new JSONObject(map));
			}
		}
	}

	/**
	 * Logs the user out locally even when the server call fails, because onPostExecute ignores the
	 * Boolean result.
	 */
	private class SignoutAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			Analytics.logEvent("Setting_Logout");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The server is only called when an account exists; otherwise the result counts as
			// success.
			return AccountManager.getInstance().hasAccount() ? Boolean.valueOf(ServiceRequest.logout()) : Boolean.valueOf(true);
		}

		@Override
		protected void onPostExecute(Boolean succeed) {
			// Clears local data and every platform session before the Removed notification, so
			// observers already see a logged-out manager. onAccountRemoved runs last to dismiss
			// the logout dialog and show the toast.
			AccountManager.getInstance().clear(AccountService.this);
			SinaWeiboManager.getInstance().logout(AccountService.this);
			TencentManager.getInstance().logout(AccountService.this);
			FacebookManager.getInstance().logout();
			AccountManager.getInstance().changeState(AccountState.AccountStateRemoved);
			AccountManager.getInstance().notifyStateChanged(null);
			AccountManager.getInstance().onAccountRemoved(AccountService.this);
		}
	}

	/**
	 * Receives results from the Facebook, Weibo and Tencent activities. RESULT_OK carries the user
	 * JSON and platform; RESULT_CANCELED forwards the whole bundle. Any other code is ignored.
	 */
	private class AccountResultReceiver extends ResultReceiver {

		public AccountResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			switch (resultCode) {
			case Activity.RESULT_OK:
				// resultData is assumed non-null for RESULT_OK. A missing or unparsable user
				// string means onSocialPlatformLogin is never reached, and observers are not
				// notified.
				String jsonString = resultData.getString(KEY_USER_JSON_STRING);
				JSONObject user = null;
				if (jsonString != null) {
					try {
						user = new JSONObject(jsonString);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				SocialPlatform platform = (SocialPlatform) resultData.getSerializable(KEY_SOCIAL_PLATFORM);
				if (user != null) {
					onSocialPlatformLogin(platform, user);
				}
				break;
			case Activity.RESULT_CANCELED:
				AccountManager.getInstance().changeState(AccountState.AccountStateCanceled);
				JSONObject jsonData = null;
				// Each bundle entry becomes a JSON field, so observers get whatever extras the
				// activity attached to the cancel.
				if (resultData != null) {
					Map<String, Object> map = new HashMap<String, Object>();
					for (String key : resultData.keySet()) {
						map.put(key, resultData.get(key));
					}
					jsonData = new JSONObject(map);
				}
				AccountManager.getInstance().notifyStateChanged(jsonData);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * With an account present, only links a platform the profile does not have yet, and does
	 * nothing when it is already linked. Without an account, it starts a login.
	 */
	private void onSocialPlatformLogin(SocialPlatform platform, JSONObject user) {
		if (AccountManager.getInstance().hasAccount()) {
			// Link the platform to the existing account if it is not linked yet
			boolean update = false;
			// The three checks stop at the first match, and at most one can match, since platform
			// holds a single value.
			if (platform == SocialPlatform.SocialPlatformFacebook && !AccountManager.getInstance().getUserProfile().hasFacebook()) {				
				update = true;
			}
			if (!update) {
				if (platform == SocialPlatform.SocialPlatformSinaWeibo && !AccountManager.getInstance().getUserProfile().hasSinaWeibo()) {
					update = true;
				}
			}
			if (!update) {
				if (platform == SocialPlatform.SocialPlatformTencent && !AccountManager.getInstance().getUserProfile().hasTencent()) {
					update = true;
				}
			}
			if (update) {
				update(platform, user);
			}
		} else {
			switch (platform) {
			// For Weibo and Tencent the manager's profile response replaces the activity's user
			// JSON before login.
			case SocialPlatformSinaWeibo:
				SinaWeiboManager.getInstance().requestMe(this, new RequestCallback() {

					@Override
					public void onReturn(JSONObject jsonObject) {
						login(SocialPlatform.SocialPlatformSinaWeibo, jsonObject);
					}
				});
				break;
			case SocialPlatformTencent:
				TencentManager.getInstance().requestUserInfo(this, new RequestCallback() {

					@Override
					public void onReturn(JSONObject jsonObject) {
						login(SocialPlatform.SocialPlatformTencent, jsonObject);
					}
				});
				break;
			// Facebook, and any other platform, logs in with the JSON the activity returned.
			default:
				login(platform, user);
				break;
			}
		}
	}

	HTTPRequest loginRequest;
	UserCallback loginCallback = new LoginUserCallback();

	/**
	 * Adds the platform's current access token to the user JSON and sends it under the platform
	 * name. For example, Tencent sends "tencent" with the OAuth token added. For None the name is
	 * empty and no token is added.
	 */
	private void login(SocialPlatform platform, JSONObject user) {
		// Cancels the previous social login request, so only the newest one completes through the
		// shared loginCallback.
		if (loginRequest != null) {
			loginRequest.cancel();
		}
		String socialPlatformString = AccountManager.getNameOfSocialPlatform(platform);
		switch (platform) {
		case SocialPlatformFacebook:
			try {
				user.put("access_token", Session.getActiveSession().getAccessToken());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case SocialPlatformSinaWeibo:
			try {
				user.put("access_token", SinaWeiboManager.getInstance().getAccessToken().getToken());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case SocialPlatformTencent:
			try {
				user.put("access_token", TencentManager.getInstance().getOAuth().getAccessToken());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		loginRequest = User.login(user, socialPlatformString, loginCallback);
	}
}
