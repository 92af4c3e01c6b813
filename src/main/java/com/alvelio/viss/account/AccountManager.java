package com.alvelio.viss.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.alvelio.viss.AppData;
import com.alvelio.viss.R;
import com.alvelio.viss.util.Analytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AccountManager is a controller handling the account of the logged-in user. Account
 * manager is a singleton so only a single instance lives in application context.<BR>
 * <BR>
 * Login, logout and register requests are forwarded to AccountService.
 * <BR> */
public class AccountManager extends SimplePlatformManager {

	public static final String EXTRA_RECEIVER = "com.alvelio.viss.account.AccountManager:extra_receiver";

	public enum AccountState {
		/** Account just created */
		AccountStateCreated,
		/** Account failed to create: Log in failed or Sign up failed*/
		AccountStateCreationFailed,
		/** When account does not exist */
		AccountStateNoAccount,
		/** When account info removed */
		AccountStateRemoved,
		/** User info is updated */
		AccountStateUpdated,
		/** Facebook log in failed */
		AccountStateFacebookLoginFailed,
		/** Facebook session is open */
		AccountStateFacebookSessionOpened,
		/** Facebook Account changed */
		AccountStateFacebookAccountChanged,
		/** Operation canceled */
		AccountStateCanceled
	}

	public enum SocialPlatform {
		SocialPlatformFacebook, SocialPlatformSinaWeibo, SocialPlatformTencent, SocialPlatformNone
	}

	public static String getNameOfSocialPlatform(SocialPlatform platform) {
		String name = "";
		switch (platform) {
		case SocialPlatformFacebook:
			name = "facebook";
			break;
		case SocialPlatformSinaWeibo:
			name = "weibo";
			break;
		case SocialPlatformTencent:
			name = "tencent";
			break;
		default:
			break;
		}
		return name;
	}

	private static final String FILENAME_DEV = "USER_PROFILE_DEV";
	private static final String FILENAME = "USER_PROFILE";

	// State
	private AccountState state = null;

	/***********************************
	 * Account Information
	 ***********************************/
	private UserProfile userProfile = null;

	boolean developmentInstance = false;

	/***********************************
	 * General Initialization
	 ***********************************/
	private static final AccountStateObservable observable = new AccountStateObservable();

	/**
	 * The static observable is shared by every AccountManager instance, so observers stay
	 * registered when getInstance() replaces the instance. notifyObservers() calls the protected
	 * setChanged() first, so it reaches observers.
	 * Without this override, java.util.Observable would drop every notification.
	 */
	private static class AccountStateObservable extends Observable {
		@Override
		public boolean hasChanged() {
			return true;
		}

		@Override
		public void notifyObservers(Object data) {
			setChanged();
			super.notifyObservers(data);
		}
	}

	/**
	 * Get current state
	 */
	public AccountState getState() {
		return state;
	}

	/**
	 * Check if there is any account logged in
	 * 
	 * @return true if an account has been logged in
	 */
	public boolean hasAccount() {
		// A profile whose id is the empty string counts as no account.
		return userProfile != null && !userProfile.getId().equals("");
	}

	/**
	 * User profile should not be changed outside of this account manager.
	 * @param context
	 * @param jsonObject User info
	 * @param userInfo object passed to the observers; jsonObject is passed when null
	 */
	public void updateUserProfile(Context context, JSONObject jsonObject, JSONObject userInfo) {
		// An existing profile is merged key by key under the same lock that createUserProfile
		// uses. A key whose put fails is skipped and the rest are still merged.
		if (userProfile != null) {
			synchronized (UserProfile.class) {
				for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext();) {
					String key = iterator.next();
					try {
						userProfile.getJSONObject().put(key, jsonObject.get(key));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// The state is set before save and notify, so observers that call getState() see the
			// new state.
			changeState(AccountState.AccountStateUpdated);
		} else {
			// Account created
			createUserProfile(jsonObject);
			changeState(AccountState.AccountStateCreated);
			// This runs after createUserProfile, so getUserProfile() in the toast is not null.
			onAccountCreated(context);
		}
		save(context);

		// When userInfo is null, observers receive the profile JSON that was just applied.
		notifyStateChanged(userInfo != null ? userInfo : jsonObject);
	}

	public void onAccountCreated(final Context context) {
		Toast.makeText(context, String.format(context.getString(R.string.logged_in_as), getUserProfile().getName()), Toast.LENGTH_LONG).show();
	}

	public void onAccountRemoved(final Context context) {
		// This closes the dialog opened by logout(context, true).
		if (logoutProgress != null) {
			logoutProgress.dismiss();
			logoutProgress = null;
		}
		Toast.makeText(context, R.string.logged_out, Toast.LENGTH_LONG).show();
	}

	/**
	 * Get User Profile
	 * @return the user profile of login user
	 */
	public UserProfile getUserProfile() {
		return userProfile;
	}

	private final UserProfile createUserProfile(JSONObject jsonObject) {
		synchronized (UserProfile.class) {
			UserProfile user = new UserProfile(jsonObject);
			userProfile = user;
		}
		return userProfile;
	}

	/**
	 * Clear the profile held in memory
	 */
	@Override
	void onClear() {
		userProfile = null;
	}

	/***********************************
	 * Methods: Manager & Singleton
	 ***********************************/

	static AccountManager _instance = null;

	private boolean isDevelopmentInstance() {
		return developmentInstance;
	}

	public synchronized static AccountManager getInstance() {
		// A new instance is built when the build switches between production and development. The
		// new instance starts with no profile and no state.
		if (_instance == null || _instance.isDevelopmentInstance() != !AppData.isProductionBuild()) {
			_instance = new AccountManager();
		}
		return _instance;
	}

	AccountManager() {
		developmentInstance = !AppData.isProductionBuild();
	}

	void changeState(AccountState newState) {
		state = newState;
	}

	/***********************************
	 * Persistent storage
	 ***********************************/
	@Override
	String getSaveFilename(boolean inProduction) {
		// Development and production profiles are kept in separate files so they never mix.
		return inProduction ? FILENAME : FILENAME_DEV;
	}

	@Override
	Object getSaveObject() {
		// The profile is stored as its JSON text. onSavedObjectLoaded parses it back.
		return userProfile.getJSONObject().toString();
	}

	@Override
	public void onSavedObjectLoaded(Object object) {
		// Non-String objects are ignored. Text that fails to parse leaves the current profile as
		// it was.
		if (object instanceof String) {
			try {
				userProfile = new UserProfile(new JSONObject((String) object));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/***********************************
	 * Service
	 ***********************************/
	public void loginByFacebook(Context context) {
		Intent intent = new Intent(context, AccountService.class);
		intent.setAction(AccountService.ACTION_LOGIN_BY_FACEBOOK);
		context.startService(intent);
	}

	/**
	 * SocialPlatformNone sends an intent with no action, and AccountService matches none of its
	 * actions for it.
	 */
	public void loginBySocialPlatform(Context context, SocialPlatform platform) {
		Intent intent = new Intent(context, AccountService.class);
		switch (platform) {
		case SocialPlatformFacebook:
			intent.setAction(AccountService.ACTION_LOGIN_BY_FACEBOOK);
			break;
		case SocialPlatformSinaWeibo:
			intent.setAction(AccountService.ACTION_LOGIN_BY_SINA_WEIBO);
			break;
		case SocialPlatformTencent:
			intent.setAction(AccountService.ACTION_LOGIN_BY_TENCENT);
			break;
		default:
			break;
		}
		context.startService(intent);
	}

	public void loginByEmail(Context context, String email, String password) {
		Intent intent = new Intent(context, AccountService.class);
		intent.setAction(AccountService.ACTION_LOGIN_BY_EMAIL);
		intent.putExtra(AccountService.EXTRA_EMAIL, email);
		intent.putExtra(AccountService.EXTRA_PASSWORD, password);
		context.startService(intent);
	}

	ProgressDialog logoutProgress;

	public void logout(Context context, boolean showDialog) {
		if (showDialog) {
			// Any earlier dialog is dismissed first, so only one logout dialog is open at a time.
			if (logoutProgress != null) {
				logoutProgress.dismiss();
			}
			logoutProgress = new ProgressDialog(context);
			logoutProgress.setMessage(context.getString(R.string.loading_message));
			logoutProgress.setCanceledOnTouchOutside(false);
			logoutProgress.show();
		}
		Intent intent = new Intent(context, AccountService.class);
		intent.setAction(AccountService.ACTION_LOGOUT);
		context.startService(intent);
	}

	public void loginByUserProfile(Context context, JSONObject user) {
		UserProfile userProfile = new UserProfile(user);
		// An invalid profile is dropped with no state change and no notification.
		if (userProfile.isValid()) {
			updateUserProfile(context, user, null);
		}
	}

	public void register(String source, Context context, JSONObject fields, JSONObject userInfo) {
		Intent intent = new Intent(context, AccountService.class);
		intent.setAction(AccountService.ACTION_REGISTER);
		// Intent extras carry the JSON as strings, and AccountService parses them back.
		intent.putExtra(AccountService.EXTRA_FIELDS, fields.toString());
		intent.putExtra(AccountService.EXTRA_USER_INFO, userInfo.toString());
		intent.putExtra(AccountService.EXTRA_SOURCE, source);
		context.startService(intent);
	}

	/***********************************
	 * Observer Stuff
	 * ***********************************
	 */

	public void notifyStateChanged(JSONObject userInfo) {
		observable.notifyObservers(userInfo);
		// Observers are notified first. Analytics logs only creation failures, with every userInfo
		// key copied into the event parameters.
		if (getState() == AccountState.AccountStateCreationFailed) {
			// Log failure event
			HashMap<String, Object> parameters = new HashMap<String, Object>();
			if (userInfo != null) {
				for (Iterator<String> iterator = userInfo.keys(); iterator.hasNext();) {
					String key = iterator.next();
					parameters.put(key, userInfo.opt(key));
				}
			}
			Analytics.logEvent("Login_Create_Failed", parameters, false);
		}
	}

	public static abstract class AccountStateObserver implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			// Anything passed to notifyStateChanged must be a JSONObject or null, or this cast
			// throws.
			onAccountStateChange(data == null ? null : (JSONObject) data);
		}

		/**
		 * Notify state changed.
		 * 
		 * @param userInfo info passed with the state change, may be null
		 */
		public abstract void onAccountStateChange(JSONObject userInfo);
	}

	public void addObserver(AccountStateObserver observer) {
		observable.addObserver(observer);
	}

	public void deleteObserver(AccountStateObserver observer) {
		observable.deleteObserver(observer);
	}
}
