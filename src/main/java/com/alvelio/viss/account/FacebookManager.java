/*
 * A singleton that wraps the Facebook SDK session for the rest of the app: restoring a cached
 * session, logging in and out, fetching the user, asking for publish rights, posting a like and
 * showing the friend-invite dialog. Steps that need the user are handed to FacebookActivity
 * through an intent, and the outcome comes back through a ResultReceiver. Logins use the shared
 * LoginResultReceiver, and each publish request builds its own receiver. When a request fails with
 * an error that isSessionExpired recognises, or when no session is open, the user may be asked to
 * log in again. After a successful login, requestUserInfo is retried through a
 * FacebookLoginAdapter.
 */
package com.alvelio.viss.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.GraphUserCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.widget.WebDialog;
import com.alvelio.viss.account.AccountManager.SocialPlatform;
import com.alvelio.viss.account.SimplePlatformManager.LoginAdapter;
import com.alvelio.viss.account.SimplePlatformManager.LoginResultReceiver;
import com.alvelio.viss.account.SimplePlatformManager.RequestCallback;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.AppPreference;

import java.lang.ref.WeakReference;
import java.util.List;

public class FacebookManager {
	/**
	 * Created lazily by getInstance.
	 */
	private static FacebookManager _instance;
	
	/**
	 * One receiver shared by all login calls. Each login replaces its adapter, so only the most
	 * recent caller hears the result.
	 */
	LoginResultReceiver receiver;
	/**
	 * Graph path that likePost posts the like action to.
	 */
	static final String ACTION_LIKE = "me/og.likes";
	/**
	 * Attached only to sessions created by openCachedSession.
	 */
	private SessionStatusCallback sessionCallback = new SessionStatusCallback();
	/**
	 * Created with the instance, so it is bound to the thread that first calls getInstance;
	 * publish-permission results are delivered there.
	 */
	private Handler handler = new Handler();
	
    /**
     * Typed views for GraphObject.Factory, whose getters and setters read and write the JSON
     * properties of the same names.
     */
    private interface PostGraphObject extends GraphObject {
        public String getId();
        public void setId(String o);

        public String getUrl();
        public void setUrl(String s);
    }
    
    private interface LikeAction extends OpenGraphAction {
    	public PostGraphObject getPost();
        public void setPost(PostGraphObject likePostObject);
    }
	
	/**
	 * Locks on the class so that two threads cannot both create an instance.
	 */
	public static final FacebookManager getInstance() {
		synchronized (FacebookManager.class) {
			if (_instance == null) {
				_instance = new FacebookManager();
			}
		}
		
		return _instance;
	}
	
	private FacebookManager() {
	}
	
	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(state, exception);
		}
	}
	
	/**
	 * OPENED and OPENED_TOKEN_UPDATED fetch the current user; all other states are ignored.
	 */
	private void onSessionStateChange(SessionState state, Exception exception) {
		switch (state) {
		case OPENED:
		case OPENED_TOKEN_UPDATED:
			Request.executeMeRequestAsync(Session.getActiveSession(), new GraphUserCallback() {
				
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (!isFacebookAccountValid(user)) {
					}
				}
			});
			break;

		default:
			break;
		}
	}
	
	/**
	 * Restores an earlier login without showing any UI. A session is opened only when it reaches
	 * CREATED_TOKEN_LOADED, meaning a saved token was found.
	 */
	public void openCachedSession(Activity activity) {
		Session session = Session.getActiveSession();
		// try to find the cached session with valid token
		if (session == null || session.getState().isClosed()) {
			session = new Session(activity);
			session.addCallback(sessionCallback);
			Session.setActiveSession(session);
		}

		if (session != null && session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			// A null request opens the session from the token it has already loaded.
			Session.OpenRequest request = null;
			session.openForRead(request);
		}

	}
	
	/**
	 * Closes the session but keeps the cached token, so openCachedSession can restore it later.
	 */
	public void closeSession() {
		Session session = Session.getActiveSession();
		if (session != null)
			session.close();
	}
	
	/**
	 * Also removes the cached token, so openCachedSession finds nothing to restore.
	 */
	public void logout() {
		Session session = Session.getActiveSession();
		if (session != null)
			session.closeAndClearTokenInformation();
	}
	
	private boolean isFacebookAccountValid(GraphUser user) {
		return true;
	}
	
	/**
	 * Adapter for Facebook logins; the no-argument form carries a null RequestCallback.
	 */
	public static abstract class FacebookLoginAdapter extends LoginAdapter {
		
		public FacebookLoginAdapter(RequestCallback cb) {
			super(cb);
		}

		public FacebookLoginAdapter() {
			super(null);
		}
	}
	
	/**
	 * Returns true only when a new login was started; any retry after it is up to the adapter's
	 * onLogin.
	 */
	public static boolean reloginIfSessionExpired(Context context, FacebookRequestError e, FacebookLoginAdapter callback) {
		if (isSessionExpired(e)) {
			FacebookManager.getInstance().login(context, callback);
			return true;
		}
		return false;
	}

	/**
	 * Starts FacebookActivity with the open-session action. Its result reaches the adapter through
	 * the shared receiver, which drops the adapter after one result.
	 */
	public void login(Context context, FacebookLoginAdapter adapter) {
		Intent intent = new Intent(context, FacebookActivity.class);
		// Created once, with a Handler on the thread of the first login call; later logins reuse
		// it.
		if (this.receiver == null) {
			this.receiver = new LoginResultReceiver(new Handler());
		}
		
		receiver.setLoginAdapter(adapter);
		intent.putExtra(FacebookActivity.RECEIVER, receiver);
		intent.setAction(FacebookActivity.ACTION_OPEN_SESSION);
		context.startActivity(intent);
	}
	
	/**
	 * Get facebook user account
	 * @param callback user object is returned through callback
	 */
	public void requestUserInfo(final Context context, final RequestCallback callback) {
		// Held weakly so the pending request and dialog do not keep the caller alive; once it is
		// gone, the relogin steps are skipped.
		final WeakReference<Context> contextRef = new WeakReference<Context>(context);
		// Three cases. With an open session the user is fetched now. Without one, the reconnect
		// prompt is shown only if the preference allows it. Otherwise callback is not called at
		// all.
		if (isSessionValid()) {
			// In some case, FB session might be invalid, request user info and handle onCompleted
			// callback which may return FacebookRequestError
			Request.executeMeRequestAsync(Session.getActiveSession(), new GraphUserCallback() {
				
				@Override
				public void onCompleted(GraphUser user, Response response) {
					// When the session has expired, the user is asked to log in again. After a
					// successful login the request is retried with the same callback. If the user
					// declines, callback is never called. When the caller is gone there is no one
					// to ask, and callback gets null.
					Context caller = contextRef.get();
					if (FacebookManager.isSessionExpired(response.getError()) && caller != null) {
				        SimplePlatformManager.showSessionExpiredAlert(caller, SocialPlatform.SocialPlatformFacebook, new Runnable() {
							
							@Override
							public void run() {
								FacebookManager.getInstance().login(contextRef.get(), new FacebookLoginAdapter(callback) {
									
									@Override
									public void onLogin(boolean success, Object object, RequestCallback callback) {
										if (success && contextRef.get() != null) {
											// The retry uses the same callback, so a second expiry
											// leads to a second prompt.
											requestUserInfo(contextRef.get(), callback);
										} else if (callback != null) {
											callback.onReturn(null);
										}
									}
								});
							}
				        });
						
					} else if (callback != null) {
						// Any error that is not an expiry gives a null user here, and so a null
						// result.
						callback.onReturn(user == null ? null : user.getInnerJSONObject());
					}
				}
			});
			
		} else if (AppPreference.shouldPromptReconnectSocialPlatform(context)) {
			SimplePlatformManager.showSessionExpiredAlert(contextRef.get(), SocialPlatform.SocialPlatformFacebook, new Runnable() {
				
				@Override
				public void run() {
					FacebookManager.getInstance().login(contextRef.get(), new FacebookLoginAdapter(callback) {
						
						@Override
						public void onLogin(boolean success, Object object, RequestCallback callback) {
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
	 * Check error code if session is invalid for VISS
	 */
	public static boolean isSessionExpired(FacebookRequestError fbError) {
		// Only error codes 190 and 2500 count as expired; a null error or any other code returns
		// false.
		if (fbError != null) {
			switch (fbError.getErrorCode()) {
				case 190:
				case 2500:
					return true;
				default:
					break;
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @return true if session exists and the session is opened.
	 */
	public boolean isSessionValid() {
		return (Session.getActiveSession() != null && Session.getActiveSession().isOpened());
	}

	public boolean hasPublishPermission() {
		// With no active session, e.g. before any login, nothing has been granted.
		if (Session.getActiveSession() == null) {
			return false;
		}
    	// A session holding a loaded token is opened from it first, before its permissions are
    	// read.
    	if (Session.getActiveSession().getState() == SessionState.CREATED_TOKEN_LOADED) {
    		Session.OpenRequest request = null;
    		Session.getActiveSession().openForRead(request);
    	}
		List<String> permissions = Session.getActiveSession().getPermissions();
		// Only publish_stream counts as publish permission; a null permission list gives false.
		return (permissions != null && permissions.contains("publish_stream"));
	}
	
	/**
	 * callback runs on both RESULT_OK and RESULT_CANCELED. Because FacebookActivity reports OK
	 * after any publish reply, callback can call hasPublishPermission to learn the real outcome.
	 */
	public void requestPublishPermission(Context context, final Runnable callback) {
		Intent intent = new Intent(context, FacebookActivity.class);
		intent.setAction(FacebookActivity.ACTION_REQUEST_PUBLISH_PERMISSION);
		
		intent.putExtra(FacebookActivity.RECEIVER, new ResultReceiver(handler) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				super.onReceiveResult(resultCode, resultData);
				switch (resultCode) {
				case Activity.RESULT_OK:
				case Activity.RESULT_CANCELED:
					callback.run();
					break;

				default:
					break;
				}
			}
		});
		context.startActivity(intent);
	}

    /**
     * Posts a like action, whose object property is the given URL, to me/og.likes with the active
     * session; completeCallback receives the Graph response.
     */
    public void likePost(String postURL, Request.Callback completeCallback) {
        // Create an Open Graph object for the post.
        OpenGraphAction action = GraphObject.Factory.create(LikeAction.class);
        LikeAction likeAction = action.cast(LikeAction.class);
        PostGraphObject post = GraphObject.Factory.create(PostGraphObject.class);
        post.setUrl(postURL);
        
        // Create an Open Graph Like Action with the post.
        likeAction.setProperty("object", postURL);

        // Create the request for the action
        Request request = new Request(Session.getActiveSession(), ACTION_LIKE, null, HttpMethod.POST, completeCallback);
        request.setGraphObject(likeAction);
        request.executeAsync();
    }
    
    /**
     * When no session is open, it logs in first and then calls itself again with the same users.
     * If the login fails or the context is gone, no dialog is shown.
     */
    public void inviteFacebookFriends(final Context context, final String toUsers) {
    	Bundle params = new Bundle();
    	params.putString("message", "Check out my great style on VISS, the #1 style community.");
    	// The to parameter is added only for a non-null, non-empty user list.
    	if (toUsers != null && toUsers.length() > 0) {
    		params.putString("to", toUsers);
    	}
    	
    	Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			// open session when user is not login
			
			final WeakReference<Context> contextRef = new WeakReference<Context>(context);
			FacebookManager.getInstance().login(context, new FacebookLoginAdapter() {
				@Override
				public void onLogin(boolean success, Object object, RequestCallback callback) {
					Context context = contextRef.get();
					if (success && context != null) {
						inviteFacebookFriends(context, toUsers);
					}
				}
			});
		} else {
	    	WebDialog dialog = (new WebDialog.RequestsDialogBuilder(context, Session.getActiveSession(), params))
	    			.setOnCompleteListener(new WebDialog.OnCompleteListener() {
	
						@Override
						public void onComplete(Bundle values, FacebookException error) {
							if (error != null) {
								Analytics.logEvent("Find_Friend_Complete");
							}
						}
					})
					.build();
	    	dialog.show();
		}
    }
}
