/*
 * Tests the settings screen reached from the main screen through the user's own profile. Signing
 * out clears the account, the saved profile file and the push registration. Further tests cover
 * the version, about, find-friends and feedback rows, and linking Sina Weibo and Tencent while
 * Facebook refuses an account owned by another user. An expired Sina Weibo session is linked
 * again, and the caption screen's reconnect prompt stops after "don't ask again". Each test starts
 * with no account, and tap clicks rows through the list so each preference's own click handling
 * runs.
 */
package com.alvelio.viss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.FacebookActivity;
import com.alvelio.viss.account.SinaWeiboActivity;
import com.alvelio.viss.account.SinaWeiboManager;
import com.alvelio.viss.account.TencentActivity;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.activity.FindFriendActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.util.AppPreference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.PushRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends AppTest {

	@Before
	public void noAccount() {
		// Clears any account a previous test left, so each test signs in by itself.
		AccountManager.getInstance().clear(RuntimeEnvironment.getApplication());
	}

	/** Main screen → the account icon → own profile → its settings button. */
	private static SettingActivity openSettings() {
		Activity main = startApp();
		main.findViewById(R.id.login).performClick();
		DetailActivity profile = launchStarted(DetailActivity.class);
		profile.findViewById(R.id.ImageButtonSetting).performClick();
		return launchStarted(SettingActivity.class);
	}

	@SuppressWarnings("deprecation")
	private static Preference pref(SettingActivity settings, int key) {
		// Preference keys are string resources, so the id is turned into its string before the
		// lookup.
		return settings.findPreference(settings.getString(key));
	}

	/** Taps the preference's row in the settings list. */
	@SuppressWarnings("deprecation")
	private static void tap(SettingActivity settings, int key) {
		Preference preference = pref(settings, key);
		ListView list = settings.getListView();
		// Matches the row whose adapter item is this very preference object (identity, not
		// equals). It clicks that row through the list and settles; a preference with no row fails
		// the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				Host.settle();
				return;
			}
		}
		throw new AssertionError("no row for " + preference.getKey());
	}

	@Test
	public void signOutLogsOutEverywhere() throws Exception {
		logIn("mia@example.com", "miapass123");
		// A push registration is made first, so the sign-out can be seen to remove it.
		PushRegistry.register(RuntimeEnvironment.getApplication());
		SettingActivity settings = openSettings();

		tap(settings, R.string.pref_signout);
		assertFalse(AccountManager.getInstance().hasAccount());
		// Sign-out must also delete the USER_PROFILE file from the app's private files.
		assertFalse(settings.getFileStreamPath("USER_PROFILE").exists());
		assertNull(PushRegistry.getRegistrationId(settings));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void versionAboutFindFriendsAndFeedback() throws Exception {
		logIn("leo@example.com", "leopass123");
		SettingActivity settings = openSettings();

		assertEquals("1.0-1", pref(settings, R.string.pref_version).getSummary());
		tap(settings, R.string.pref_about);
		Intent about = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		// Only the prefix is checked, since the value of the lang parameter is not fixed here.
		assertTrue(about.getDataString().startsWith("http://viss.me/about?lang="));
		tap(settings, R.string.pref_find_friend);
		assertEquals(FindFriendActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// Tapping the feedback row opens its edit dialog. The text is set and the positive button
		// pressed, and after settling the toast confirms the feedback was submitted.
		tap(settings, R.string.pref_feedback);
		EditTextPreference feedback = (EditTextPreference) pref(settings, R.string.pref_feedback);
		feedback.getEditText().setText("Love the shop tab");
		((AlertDialog) feedback.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(settings.getString(R.string.feedback_submitted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linkSinaWeiboAndTencentButNotAnotherUsersFacebook() throws Exception {
		logIn("leo@example.com", "leopass123");
		SettingActivity settings = openSettings();

		tap(settings, R.string.pref_connect_sina);
		launchStarted(SinaWeiboActivity.class);
		assertEquals("weibo_wes weibo_wes", pref(settings, R.string.pref_connect_sina).getSummary());
		assertEquals(2000001L, AccountManager.getInstance().getUserProfile().getWeiboId());

		tap(settings, R.string.pref_connect_tencent);
		launchStarted(TencentActivity.class);
		assertEquals("tencent_tia tencent_tia", pref(settings, R.string.pref_connect_tencent).getSummary());
		assertEquals("3000001", AccountManager.getInstance().getUserProfile().getTencentId());

		// the Facebook stand-in account belongs to Fay Farmer
		tap(settings, R.string.pref_connect_facebook);
		launchStarted(FacebookActivity.class);
		// The update-failed dialog is titled with the platform name, and the profile must stay
		// without Facebook.
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.update_account_failed_title, "Facebook"), shadowOf(failed).getTitle());
		assertFalse(AccountManager.getInstance().getUserProfile().hasFacebook());
	}

	@Test
	public void expiredSinaWeiboSessionSignsInAgain() throws Exception {
		logIn("leo@example.com", "leopass123");
		SettingActivity settings = openSettings();
		tap(settings, R.string.pref_connect_sina);
		launchStarted(SinaWeiboActivity.class);
		// The screen is closed and the Sina Weibo session logged out, so the link remains without
		// a session.
		settings.finish();
		SinaWeiboManager.getInstance().logout(settings);

		// A fresh screen, built from the route's settings intent, reads the session state when
		// created and shows the expired summary. Tapping the row then signs in again.
		settings = Robolectric.buildActivity(SettingActivity.class, RouteHelper.getSettingIntent(settings)).setup().get();
		assertEquals(settings.getString(R.string.setting_session_expired_summary), pref(settings, R.string.pref_connect_sina).getSummary());
		tap(settings, R.string.pref_connect_sina);
		launchStarted(SinaWeiboActivity.class);
		assertEquals("weibo_wes weibo_wes", pref(settings, R.string.pref_connect_sina).getSummary());
	}

	/** Held sideways, the share caption screen checks the linked platforms once its window has focus. */
	private static void openCaption() {
		// "+land" adds landscape to the current qualifiers, and it stays in force for the rest of
		// the test.
		RuntimeEnvironment.setQualifiers("+land");
		Activity caption = Robolectric.buildActivity(CaptionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CaptionActivity.class)).setup().get();
		// Delivers window focus, then runs 200 ms of main-looper time and settles so the platform
		// checks that follow focus can finish.
		caption.onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Host.settle();
	}

	@Test
	public void expiredSessionPromptStopsAfterDontAskAgain() throws Exception {
		logIn("leo@example.com", "leopass123");
		SettingActivity settings = openSettings();
		tap(settings, R.string.pref_connect_sina);
		launchStarted(SinaWeiboActivity.class);
		// Logging out leaves Sina Weibo linked but without a session, which the caption screen
		// reports as invalid.
		SinaWeiboManager.getInstance().logout(settings);

		openCaption();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.invalid_session_title, settings.getString(R.string.sina_weibo)), shadowOf(prompt).getTitle());
		// The neutral button is the don't-ask-again choice; it turns off the reconnect prompt
		// preference.
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.settle();
		assertFalse(AppPreference.shouldPromptReconnectSocialPlatform(settings));

		// Resetting forgets earlier dialogs, so a null latest dialog proves the second caption
		// screen showed none.
		ShadowAlertDialog.reset();
		openCaption();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
