package com.alvelio.viss.account;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alvelio.viss.account.AccountManager.SocialPlatform;
import com.alvelio.viss.util.AppPreference;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import standin.WeiboService;
import standin.WeiboToken;

/**
 * Process-wide singleton for the Sina Weibo account. The access token is kept in the save file, so
 * load restores the session.
 */
public class SinaWeiboManager extends SimplePlatformManager {
	private static SinaWeiboManager _instance;
	
	/**
	 * One receiver is reused for every login, as in FacebookManager.
	 */
	LoginResultReceiver receiver;
	private WeiboToken accessToken = new WeiboToken();
	/**
	 * Callbacks are posted here; the main looper when none is set.
	 */
	private Handler handler;
	
	public static final SinaWeiboManager getInstance() {
		synchronized (SinaWeiboManager.class) {
			if (_instance == null) {
				_instance = new SinaWeiboManager();
			}
		}
		
		return _instance;
	}
	
	private SinaWeiboManager() {
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public WeiboToken getAccessToken() {
		return accessToken;
	}
	
	/**
	 * Called by SinaWeiboActivity after a sign-in; the token is saved at once.
	 */
	void setAccessToken(Context context, WeiboToken token) {
		accessToken = token;
		save(context);
	}
	
	public boolean isSessionValid() {
		return accessToken.isSessionValid();
	}
	
	public void login(Context context, LoginAdapter adapter) {
		Intent intent = new Intent(context, SinaWeiboActivity.class);
		if (this.receiver == null) {
			this.receiver = new LoginResultReceiver(new Handler());
		}
		
		receiver.setLoginAdapter(adapter);
		intent.putExtra(SinaWeiboActivity.RECEIVER, receiver);
		intent.setAction(SinaWeiboActivity.ACTION_LOGIN);
		context.startActivity(intent);
	}
	
	public void logout(Context context) {
		clear(context);
	}
	
	/**
	 * Get the Sina Weibo user ({id, screen_name, name}). With no valid session the user is asked to
	 * log in again first, as FacebookManager.requestUserInfo does.
	 */
	public void requestMe(final Context context, final RequestCallback callback) {
		final WeakReference<Context> contextRef = new WeakReference<Context>(context);
		if (isSessionValid()) {
			final JSONObject user = WeiboService.showUser(accessToken);
			post(new Runnable() {
				
				@Override
				public void run() {
					if (callback != null) {
						callback.onReturn(user);
					}
				}
			});
		} else if (AppPreference.shouldPromptReconnectSocialPlatform(context)) {
			SimplePlatformManager.showSessionExpiredAlert(context, SocialPlatform.SocialPlatformSinaWeibo, new Runnable() {
				
				@Override
				public void run() {
					login(contextRef.get(), new LoginAdapter(callback) {
						
						@Override
						public void onLogin(boolean success, Object result, RequestCallback callback) {
							if (success && contextRef.get() != null) {
								requestMe(contextRef.get(), callback);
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
	 * Posts a status with the image file; callback, if any, gets the new status or null.
	 */
	public void postImageStatus(String imagePath, String text, final RequestCallback callback) {
		final JSONObject status = WeiboService.uploadStatus(accessToken, text, imagePath);
		if (callback != null) {
			post(new Runnable() {
				
				@Override
				public void run() {
					callback.onReturn(status);
				}
			});
		}
	}
	
	private void post(Runnable runnable) {
		(handler != null ? handler : new Handler(Looper.getMainLooper())).post(runnable);
	}

	@Override
	void onClear() {
		accessToken = new WeiboToken();
	}

	@Override
	Object getSaveObject() {
		return accessToken;
	}

	@Override
	void onSavedObjectLoaded(Object savedObject) {
		accessToken = (WeiboToken) savedObject;
	}

	@Override
	String getSaveFilename(boolean isProduction) {
		return isProduction ? "sina_weibo_token" : "sina_weibo_token_dev";
	}
}
