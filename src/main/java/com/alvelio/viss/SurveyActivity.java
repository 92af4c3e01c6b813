/*
 * Prepares cookies and a URL describing the user and the screen, then shows a SurveyFragment in a
 * black full-screen container. onCreate removes all existing cookies, sets the user id, token,
 * density and scaled content height cookies for the configured domain, and syncs them. It then
 * passes the survey URL, built from the same values, to the fragment in its arguments. A
 * back-stack listener opens FeedActivity and finishes this activity whenever the fragment in the
 * container is a SurveyFragment after a change, and the back key is ignored.
 */
package com.alvelio.viss;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.UserProfile;
import com.alvelio.viss.commons.DisplayUtil;
import com.alvelio.viss.commons.network.CookieUtil;
import com.alvelio.viss.feed.FeedActivity;
import com.alvelio.viss.fragment.SurveyFragment;
import com.alvelio.viss.util.Util;

public class SurveyActivity extends FragmentActivity {

	/**
	 * Width in pixels the survey content is laid out for; screens wider than this get a scaled
	 * content height.
	 */
	public static final int contentWidth = 640;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		// Id 1 is the container that the fragment is placed in and that the back-stack listener
		// looks it up by.
		layout.setId(1);
		setContentView(layout);
		layout.setBackgroundColor(Color.parseColor("#000000"));
		// create cookies
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
		// Clearing first means the page sees only the cookies set below, not ones left from an
		// earlier user.
		CookieUtil.removeAllCookies(this);

		AccountManager accountManager = AccountManager.getInstance();
		UserProfile user = accountManager.getUserProfile();
		String userId = user.getId();
		String userToken = user.getUserToken();

		String domain = AppData.getCookieDomain();

		Log.d("debug", "cookie: userid" + userId);
		// The survey page is on the secure address; the token cookie is marked Secure so that it is
		// never sent over plain HTTP.
		CookieUtil.setCookie("https://" + domain + "/survey", "userId", userId, domain, this);
		CookieUtil.setCookie("https://" + domain + "/survey", "userToken", userToken + " ; Secure", domain, this);
		CookieUtil.setCookie("https://" + domain + "/survey", "userId", userId, domain, this);

		String screenDensity = Float.toString(DisplayUtil.getDensity(this));
		int screenHeight = DisplayUtil.getDisplayHeight(this);
		float screenWidth = DisplayUtil.getDisplayWidth(this);

		float contentHeight = screenHeight;
		// Screens wider than 640 px get the height the screen would have at a width of 640 px.
		// Example: 1080x1920 at density 3 gives 1920 / 1080 * 640 = 1137.8, minus 60 is 1077.8; a
		// 480x800 screen at density 1.5 keeps 800 and ends at 770.
		if (screenWidth > contentWidth) {
			contentHeight = screenHeight / screenWidth * contentWidth;
		}

		// Subtracts 20 density-independent pixels, converted to pixels, from the height.
		contentHeight = contentHeight - 20 * DisplayUtil.getDensity(this);

		CookieUtil.setCookie(
				"http://" + domain,
				"screenDensity",
				screenDensity, domain, this);
		CookieUtil.setCookie("http://" + domain, "scaledContentHeight", Float.toString(contentHeight), domain, this);
		// Flushes the cookies to storage before the fragment's page is requested.
		cookieSyncManager.sync();
		
		String locale = Util.getPreferredLanguages(this);
		String url = AppData.getSurveyUrl(userId, userToken, locale, screenDensity, Float.toString(contentHeight));

		SurveyFragment fragmentToLoad = new SurveyFragment();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		fragmentToLoad.setArguments(bundle);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Replacing on id 1 puts the fragment into the layout created above.
		transaction.replace(1, fragmentToLoad);
		transaction.commit();

		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				// Runs after each back-stack change; finding a SurveyFragment in container 1 hands
				// control to FeedActivity and ends this activity.
				Fragment fragment = getSupportFragmentManager().findFragmentById(1);
				if (fragment.getClass() == SurveyFragment.class) {
					Intent intent = new Intent(SurveyActivity.this, FeedActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Left empty so that the back key does nothing and cannot leave the survey.
	 */
	@Override
	public void onBackPressed() {

	}

}
