/*
 * Signs the user in through Facebook via the AccountManager singleton, or finishes at once when an
 * account already exists. With the relogin action it logs out first and then shows the login
 * screen. For a new login it adds LoginFragment, prepares a progress dialog, registers an observer
 * that reacts to account state changes, and closes any active Facebook session along with its
 * token. onDestroy dismisses the dialog and unregisters the observer.
 */
package com.alvelio.viss.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.facebook.Session;
import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.activity.MyTabActivity;
import com.alvelio.viss.feed.FeedActivity;
import com.alvelio.viss.gcm.GcmService;
import com.alvelio.viss.util.Analytics;

import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {
	public static final String ACTION_RELOGIN = LoginActivity.class.getName()
			+ ":relogin";
	public static final String ACTION_LOGIN_ONLY = LoginActivity.class
			.getName() + ":login_only";

	ProgressDialog progress;
	AccountManager.AccountStateObserver accountObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyTabActivity.isreturn = false;
		// Relogin skips the existing-account check, so after logout the full login UI is built
		// even if an account was present.
		if (ACTION_RELOGIN.equals(getIntent().getAction())) {
			AccountManager.getInstance().logout(this, false);
		} else if (AccountManager.getInstance().hasAccount()) {
			// Already signed in: finish without building any UI. The return skips the dialog and
			// the observer, leaving progress and accountObserver null.
			if (hasAnsweredSurvey()) {
				// hasAnsweredSurvey always returns true, so an existing account always finishes
				// here.
				onLoginFinish();
			}

			return;
		}

		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.loading_message));
		progress.setCanceledOnTouchOutside(false);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		setContentView(R.layout.login_activity);
		// After recreation the FragmentManager restores LoginFragment itself, so adding it again
		// would create a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			LoginFragment loginFrag = new LoginFragment();

			transaction.replace(R.id.Fragment, loginFrag);
			transaction.commit();
		}
		accountObserver = new AccountManager.AccountStateObserver() {

			@Override
			public void onAccountStateChange(JSONObject accountObj) {
				// The observer reads the singleton's current state rather than the passed JSON
				// object.
				switch (AccountManager.getInstance().getState()) {
				case AccountStateCreated:
					startService(new Intent(LoginActivity.this,
							GcmService.class));
					break;
				case AccountStateRemoved:
					// A removed account starts a fresh Facebook login.
					loginByFacebook();
					break;
				case AccountStateCanceled:
					if (progress != null && progress.isShowing()) {
						progress.dismiss();
					}
					break;
				default:
					break;
				}
			}
		};
		AccountManager.getInstance().addObserver(accountObserver);

		// close the active facebook session and clear its token
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progress != null) {
			progress.dismiss();
		}
		AccountManager.getInstance().deleteObserver(accountObserver);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession(this);
	}

	/**
	 * Only the login-only action reports RESULT_OK to the caller; other launches finish without
	 * setting a result.
	 */
	void onLoginFinish() {
		if (ACTION_LOGIN_ONLY.equals(getIntent().getAction())) {
			setResult(RESULT_OK);
		}
		finish();
	}

	/**
	 * Finishing here removes the login screen, so Back from the feed does not return to it.
	 */
	public void goToFeedActivity() {
		Intent feedIntent = new Intent(this, FeedActivity.class);
		startActivity(feedIntent);
		finish();
	}

	public void onFacebookButtonClick(View v) {
		loginByFacebook();
	}

	private void loginByFacebook() {
		AccountManager.getInstance().loginByFacebook(this);
		Analytics.logEvent("Login_Facebook", null, true);
	}

	private boolean hasAnsweredSurvey() {
		return true;
	}

}
