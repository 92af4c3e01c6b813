package com.alvelio.viss.account;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alvelio.viss.account.AccountManager.SocialPlatform;
import com.alvelio.viss.util.AppPreference;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import standin.TencentOAuth;
import standin.TencentService;

/**
 * Process-wide singleton for the Tencent Weibo account. The OAuth record is kept in the save file,
 * so load restores the session.
 */
public class TencentManager extends SimplePlatformManager {
	private static TencentManager _instance;
	
	/**
	 * One receiver is reused for every login, as in FacebookManager.
	 */
	LoginResultReceiver receiver;
	private TencentOAuth oAuth = new TencentOAuth();
	
	public static final TencentManager getInstance() {
		synchronized (TencentManager.class) {
			if (_instance == null) {
				_instance = new TencentManager();
			}
		}
		
		return _instance;
	}
	
	private TencentManager() {
	}
	
	public TencentOAuth getOAuth() {
		return oAuth;
	}
	
	/**
	 * Called by TencentActivity after a sign-in; the record is saved at once.
	 */
	void setOAuth(Context context, TencentOAuth oAuth) {
		this.oAuth = oAuth;
		save(context);
	}
	
	public boolean isSessionValid() {
		return oAuth.isSessionValid();
	}
	
	public void login(Context context, LoginAdapter adapter) {
		Intent intent = new Intent(context, TencentActivity.class);
		if (this.receiver == null) {
			this.receiver = new LoginResultReceiver(new Handler());
		}
		
		receiver.setLoginAdapter(adapter);
		intent.putExtra(TencentActivity.RECEIVER, receiver);
		intent.setAction(TencentActivity.ACTION_LOGIN);
		context.startActivity(intent);
	}
	
	public void logout(Context context) {
		clear(context);
	}
	
	/**
	 * Get the Tencent user ({openid, nick, name}). With no valid session the user is asked to log
	 * in again first, as FacebookManager.requestUserInfo does.
	 */
	public void requestUserInfo(final Context context, final RequestCallback callback) {
		final WeakReference<Context> contextRef = new WeakReference<Context>(context);
		if (isSessionValid()) {
			final JSONObject user = TencentService.userInfo(oAuth);
			post(new Runnable() {
				
				@Override
				public void run() {
					if (callback != null) {
						callback.onReturn(user);
					}
				}
			});
		} else if (AppPreference.shouldPromptReconnectSocialPlatform(context)) {
			SimplePlatformManager.showSessionExpiredAlert(context, SocialPlatform.SocialPlatformTencent, new Runnable() {
				
				@Override
				public void run() {
					login(contextRef.get(), new LoginAdapter(callback) {
						
						@Override
						public void onLogin(boolean success, Object result, RequestCallback callback) {
							if (success && contextRef.get() != null) {
								requestUserInfo(contextRef.get(), callback);
							} else if (callback != null) {
								callback.onReturn(null);
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * Posts the text with the image URL; callback, if any, gets the new post or null.
	 */
	public void postImageStatus(String text, String imageUrl, final RequestCallback callback) {
		final JSONObject post = TencentService.addPicUrl(oAuth, text, imageUrl);
		if (callback != null) {
			post(new Runnable() {
				
				@Override
				public void run() {
					callback.onReturn(post);
				}
			});
		}
	}

	/**
	 * Callbacks are posted to the main looper.
	 */
	private void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	@Override
	void onClear() {
		oAuth = new TencentOAuth();
	}

	@Override
	Object getSaveObject() {
		return oAuth;
	}

	@Override
	void onSavedObjectLoaded(Object savedObject) {
		oAuth = (TencentOAuth) savedObject;
	}

	@Override
	String getSaveFilename(boolean isProduction) {
		return isProduction ? "tencent_oauth" : "tencent_oauth_dev";
	}
}
