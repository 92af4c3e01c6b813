/*
 * Runs a Facebook login or publish-permission request inside a translucent activity, reports the
 * outcome through the ResultReceiver passed in the starting intent, and then closes itself. The
 * intent action picks the path. The open-session action opens a read session, or fetches the user
 * at once if a session is already open. The publish action asks the active session for extra
 * permissions. Session events arrive through the UiLifecycleHelper, which is given every lifecycle
 * call and activity result so the SDK can finish its login flow. Results go back as a Bundle
 * holding the user JSON string and the social platform, under RESULT_OK or RESULT_CANCELED.
 */
package com.alvelio.viss.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Request.GraphUserCallback;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.nineoldandroids.animation.ObjectAnimator;
import com.alvelio.viss.account.AccountManager.AccountState;
import com.alvelio.viss.account.AccountManager.SocialPlatform;
import com.alvelio.viss.commons.JPath;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FacebookActivity extends Activity {
	/**
	 * Intent extra key for the ResultReceiver that gets the outcome; each finishing path reads the
	 * receiver back from the intent under this key.
	 */
	public static final String RECEIVER = "com.vissisible.viss.account.FacebookActivity:receiver";
	public static final String ACTION_OPEN_SESSION = "com.alvelio.viss.account.FacebookActivity:action_open_session";
	public static final String ACTION_REQUEST_PUBLISH_PERMISSION = "com.alvelio.viss.account.FacebookActivity:action_request_publish_permission";
	
    private UiLifecycleHelper uiHelper;
    
    /**
     * Routes every state change of the session tracked by uiHelper into onSessionStateChange.
     */
    private Session.StatusCallback callback = 
        new Session.StatusCallback() {
        @Override
        public void call(Session session, 
                SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    /**
     * Read permissions asked for when a new session is opened; publish_stream is asked for
     * separately, in requestPublishPermission.
     */
    private static final List<String> mPermission = Arrays.asList("email",
            "user_activities", "user_birthday", "user_interests", "user_location",
            "user_photos");
    /**
     * Request code that onActivityResult matches to recognise the reply to the publish-permission
     * request.
     */
    private static final int REQUEST_REAUTH_PUBLISH_PERMISSION = 0;
    private static final List<String> mPublishPermission = Arrays.asList(
    		"publish_stream"
    		);
    
    private static final List<String> mPublishManagePage = Arrays.asList(
    		"publish_stream", 
    		"manage_page"
    		);

	/**
	 * Set in onCreate from the intent extra and used by the account check in onSessionStateChange.
	 */
	ResultReceiver receiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The helper is created before any session work below, so the callback is in place when
    	// the session reports its state.
    	uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        
    	Intent startIntent = getIntent();
		receiver = (ResultReceiver) startIntent.getParcelableExtra(RECEIVER);
    	// With an open session no login is needed, and requestUserInfo sends the result and
    	// finishes. Otherwise openForRead shows the login, and the outcome arrives later through
    	// onSessionStateChange.
    	if (ACTION_OPEN_SESSION.equals(startIntent.getAction())) {
    		Session session = Session.getActiveSession();
    		if (session == null || !session.isOpened()) {
        		openSessionWithReadPermission();
    		} else {
    			requestUserInfo();
    		}

    	} else if (ACTION_REQUEST_PUBLISH_PERMISSION.equals(startIntent.getAction())) {
    		requestPublishPermission();
    	}
    	
    	// make a semi-transparent view to cover everything
    	// view will be closed when operation is completed
    	View view = new View(this);
    	view.setBackgroundColor(Color.BLACK);
    	setViewBackgroundAlpha(view);
    	setTheme(android.R.style.Theme_Translucent_NoTitleBar);
    	setContentView(view);
    }
    
    /**
     * Applies alpha 0.8 straight away, because a zero-length animation jumps directly to its end
     * value.
     */
    void setViewBackgroundAlpha(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.8f);
        animator.setDuration(0).start();
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}
    
    @Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
	}
    
    /**
     * Only OPENED and CLOSED_LOGIN_FAILED are acted on, and OPENED only for the open-session
     * action. A publish request is therefore completed in onActivityResult instead.
     */
    protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
        switch (state) {
			case OPENED:
			    if (ACTION_OPEN_SESSION.equals(getIntent().getAction())) {
			    	// user just opens the Facebook Activity, request user info
			    	if (!AccountManager.getInstance().hasAccount()) {
			    		// No stored account, so the full profile plus picture is fetched and sent.
			    		requestUserInfo();
			    	} else {
			    		// user has login before, check if user account info is valid
			    		Request.executeMeRequestAsync(Session.getActiveSession(), new GraphUserCallback() {
							
							@Override
							public void onCompleted(GraphUser user, Response response) {
								// For an existing account only the raw me object is sent; a null
								// user, as on a failed request, is reported as canceled.
								if (user != null) {
									Bundle fbMap = new Bundle();
									fbMap.putString(AccountService.KEY_USER_JSON_STRING, user.getInnerJSONObject().toString());
									fbMap.putSerializable(AccountService.KEY_SOCIAL_PLATFORM, SocialPlatform.SocialPlatformFacebook);
									receiver.send(Activity.RESULT_OK, fbMap);
								} else {
									receiver.send(Activity.RESULT_CANCELED, null);
								}
								finish();
							}
						});
			    	}
			    	
			    	// The state changes as soon as the session opens, before either asynchronous
			    	// request above has completed.
			    	AccountManager.getInstance().changeState(AccountState.AccountStateFacebookSessionOpened);
			    }
			    break;
			case CLOSED_LOGIN_FAILED:
				// A failed login shows the SDK's message, tells the caller the login was canceled
				// and closes the activity.
				Toast.makeText(this, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				((ResultReceiver) getIntent().getParcelableExtra(RECEIVER)).send(Activity.RESULT_CANCELED, null);
				finish();
				break;
			default:
				break;
			}
    }

    /**
     * A closed session cannot be reopened, so a new one is created and made active; later
     * Session.getActiveSession calls then return it.
     */
    private void openSessionWithReadPermission() {
    	Session session = Session.getActiveSession();
    	if (session == null || session.getState().isClosed()) {
    	    session = new Session(this);
    	    Session.setActiveSession(session);
    	}
        Session.OpenRequest openRequest = new Session.OpenRequest(this);
        openRequest.setPermissions(mPermission);
        session.openForRead(openRequest);
	}

	/**
	 * Asks the active session for publish_stream; the reply returns to onActivityResult under
	 * REQUEST_REAUTH_PUBLISH_PERMISSION.
	 */
	private void requestPublishPermission() {
    	Session session = Session.getActiveSession();
        NewPermissionsRequest reauthRequest = new NewPermissionsRequest(this, mPublishPermission)
                .setRequestCode(REQUEST_REAUTH_PUBLISH_PERMISSION);
        session.requestNewPublishPermissions(reauthRequest);
	}
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
		// The reply is passed to the session first, then RESULT_OK is sent whatever the user
		// chose, so the caller has to check the granted permissions itself.
		if (requestCode == REQUEST_REAUTH_PUBLISH_PERMISSION) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			if (ACTION_REQUEST_PUBLISH_PERMISSION.equals(getIntent().getAction())) {
				((ResultReceiver) getIntent().getParcelableExtra(RECEIVER)).send(Activity.RESULT_OK, null);
				finish();
			}
		}
	}

	/**
	 * Sends two me requests in one batch. The first copies every user field into fbMap. The second
	 * asks only for the picture field, and its callback builds and sends the result from whatever
	 * fbMap holds at that moment.
	 */
	private void requestUserInfo() {
		final HashMap<String, Object> fbMap = new HashMap<String, Object>();
		Request requestMe = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (response.getError() == null && user != null) {
					// successfully retrieve user data
					fbMap.putAll(user.asMap());
				}
			}
		});
		
		Request requestProfile = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (response.getError() == null && user != null) {
					JSONObject profilePicture = user.getProperty("picture") == null ? null : (JSONObject) user.getProperty("picture");
					if (profilePicture != null) {
						// Stores only the URL found at data/url inside the picture object, falling
						// back to the given default when the path is absent.
						fbMap.put("picture", JPath.parse(profilePicture, "data/url", ""));
					}
				}
				

				// RESULT_OK is sent on both outcomes; a failed request only leaves its fields out
				// of the JSON.
				ResultReceiver receiver = (ResultReceiver) getIntent().getParcelableExtra(RECEIVER);
				JSONObject fb = new JSONObject(fbMap);
				Bundle returnInfo = new Bundle();
				returnInfo.putString(AccountService.KEY_USER_JSON_STRING, fb.toString());
				returnInfo.putSerializable(AccountService.KEY_SOCIAL_PLATFORM, SocialPlatform.SocialPlatformFacebook);
				receiver.send(Activity.RESULT_OK, returnInfo);
				finish();
			}
		});
		Bundle params = new Bundle();
		params.putString("fields", "picture");
		
		requestProfile.setParameters(params);
		
		RequestBatch requests = new RequestBatch();
		requests.add(requestMe);
		requests.add(requestProfile);
		requests.executeAsync();
	}
}
