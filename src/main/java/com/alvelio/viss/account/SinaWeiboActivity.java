/*
 * Runs the Sina Weibo sign-in when started with ACTION_LOGIN. It authorizes, stores the token in
 * SinaWeiboManager, then requests the user's profile. The result goes back through the
 * ResultReceiver rather than setResult, carrying the user JSON and the platform under
 * AccountService keys.
 */
package com.alvelio.viss.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.alvelio.viss.account.AccountManager.SocialPlatform;
import com.alvelio.viss.account.SimplePlatformManager.RequestCallback;

import org.json.JSONObject;

import standin.WeiboService;
import standin.WeiboToken;

/**
 * Signs in to Sina Weibo for the login action. It reports through the ResultReceiver in the
 * RECEIVER extra (RESULT_OK with the user, or RESULT_CANCELED), then finishes itself.
 */
public class SinaWeiboActivity extends Activity {
	public static final String RECEIVER = "com.vissisible.viss.account.SinaWeiboActivity:receiver";
	public static final String ACTION_LOGIN = "com.alvelio.viss.account.SinaWeiboActivity:action_login";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final ResultReceiver receiver = (ResultReceiver) getIntent().getParcelableExtra(RECEIVER);
		if (ACTION_LOGIN.equals(getIntent().getAction())) {
			// A null token means no sign-in, so the caller gets RESULT_CANCELED and the profile
			// request is skipped.
			WeiboToken token = WeiboService.authorize();
			if (token == null) {
				receiver.send(Activity.RESULT_CANCELED, null);
				finish();
				return;
			}
			// The token is stored and saved before requestMe, which checks the session against
			// that manager's token.
			SinaWeiboManager.getInstance().setAccessToken(this, token);
			SinaWeiboManager.getInstance().requestMe(this, new RequestCallback() {
				
				@Override
				public void onReturn(JSONObject user) {
					if (user != null) {
						Bundle returnInfo = new Bundle();
						returnInfo.putString(AccountService.KEY_USER_JSON_STRING, user.toString());
						returnInfo.putSerializable(AccountService.KEY_SOCIAL_PLATFORM, SocialPlatform.SocialPlatformSinaWeibo);
						receiver.send(Activity.RESULT_OK, returnInfo);
					} else {
						receiver.send(Activity.RESULT_CANCELED, null);
					}
					// Finishing happens inside the callback, so the activity stays until the
					// profile answer arrives.
					finish();
				}
			});
		}
	}
}
