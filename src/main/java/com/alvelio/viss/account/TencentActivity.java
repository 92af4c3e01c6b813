/*
 * Runs the Tencent Weibo sign-in when started with ACTION_LOGIN. It authorizes, stores the OAuth
 * record in TencentManager, then asks for the user's info. The outcome is sent through the
 * ResultReceiver, not setResult, with the user JSON and the platform under AccountService keys.
 */
package com.alvelio.viss.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.alvelio.viss.account.AccountManager.SocialPlatform;
import com.alvelio.viss.account.SimplePlatformManager.RequestCallback;

import org.json.JSONObject;

import standin.TencentOAuth;
import standin.TencentService;

/**
 * Signs in to Tencent Weibo for the login action. It reports through the ResultReceiver in the
 * RECEIVER extra (RESULT_OK with the user, or RESULT_CANCELED), then finishes itself.
 */
public class TencentActivity extends Activity {
	public static final String RECEIVER = "com.vissisible.viss.account.TencentActivity:receiver";
	public static final String ACTION_LOGIN = "com.alvelio.viss.account.TencentActivity:action_login";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The receiver is read first because each outcome below, cancel or success, is delivered
		// to it.
		final ResultReceiver receiver = (ResultReceiver) getIntent().getParcelableExtra(RECEIVER);
		if (ACTION_LOGIN.equals(getIntent().getAction())) {
			TencentOAuth oAuth = TencentService.authorize();
			if (oAuth == null) {
				receiver.send(Activity.RESULT_CANCELED, null);
				finish();
				return;
			}
			TencentManager.getInstance().setOAuth(this, oAuth);
			// requestUserInfo posts its callback to the main looper, so finish runs there once the
			// answer arrives. A null user is reported as a cancel.
			TencentManager.getInstance().requestUserInfo(this, new RequestCallback() {
				
				@Override
				public void onReturn(JSONObject user) {
					if (user != null) {
						Bundle returnInfo = new Bundle();
						returnInfo.putString(AccountService.KEY_USER_JSON_STRING, user.toString());
						returnInfo.putSerializable(AccountService.KEY_SOCIAL_PLATFORM, SocialPlatform.SocialPlatformTencent);
						receiver.send(Activity.RESULT_OK, returnInfo);
					} else {
						receiver.send(Activity.RESULT_CANCELED, null);
					}
					finish();
				}
			});
		}
	}
}
