/*
 * Exercises the option menu, feedback dialog, back key and ad banner of the Discover feed screen.
 * Package-private static helpers open the Discover tab and build a fresh RoboMenu by running
 * onCreateOptionsMenu then onPrepareOptionsMenu. Other helpers pop the next started intent and
 * read the feedback stored on the stub server. Menu item visibility follows the login state, so
 * the test builds the menu again after logIn.
 */
package com.alvelio.viss.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alvelio.viss.R;
import com.alvelio.viss.SettingActivity;
import com.alvelio.viss.feed.FeedActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.login.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BaseActivityTest extends AppTest {

	/**
	 * Starts the app and returns the current tab, which is the Discover FeedActivity on launch.
	 */
	static FeedActivity discover() {
		VissTabActivity screen = startApp();
		return (FeedActivity) Host.currentTab(screen);
	}

	/**
	 * Both callbacks run on each call, and a new menu is built every time, so a menu made before
	 * login does not show the logged-in items.
	 */
	static RoboMenu optionMenu(FeedActivity screen) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Each call removes one intent from the application's record of started activities and returns
	 * null once none is left.
	 */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Types the text into the feedback dialog of the option menu and sends it. */
	static void sendFeedback(FeedActivity screen, String text) {
		((RoboMenuItem) optionMenu(screen).findItem(R.id.menu_feedback)).click();
		// Clicking the menu item must leave an AlertDialog titled Your feedback as the latest
		// dialog, whose custom view is the EditText written to below.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Your feedback", shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Settling lets the send complete before the caller looks at toasts or server data.
		Host.settle();
	}

	/**
	 * The stub server's feedback entries, one JSON object per message received.
	 */
	static List<JSONObject> feedbackOnServer() {
		return serverData("feedback");
	}

	@Test
	public void optionMenuOpensItsScreensAndSendsFeedback() throws Exception {
		FeedActivity screen = discover();
		RoboMenu menu = optionMenu(screen);
		assertTrue(menu.findItem(R.id.menu_login).isVisible());
		assertFalse(menu.findItem(R.id.menu_settings).isVisible());
		((RoboMenuItem) menu.findItem(R.id.menu_about)).click();
		// About opens a view intent on the about page carrying the English language parameter.
		assertEquals("http://viss.me/about?lang=en", nextStarted().getDataString());
		((RoboMenuItem) menu.findItem(R.id.menu_login)).click();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

		sendFeedback(screen, "Love the street style channel");
		assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
		assertEquals("Love the street style channel", feedbackOnServer().get(0).getString("message"));

		logIn("mia@example.com", "miapass123");
		// The menu is rebuilt because the one above was prepared while logged out.
		menu = optionMenu(screen);
		assertFalse(menu.findItem(R.id.menu_login).isVisible());
		((RoboMenuItem) menu.findItem(R.id.menu_settings)).click();
		assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void emptyFeedbackIsNotSent() throws Exception {
		// An empty text goes through the same dialog path, and neither a toast nor a server entry
		// may appear.
		sendFeedback(discover(), "");
		assertNull(ShadowToast.getLatestToast());
		assertTrue(feedbackOnServer().isEmpty());
	}

	@Test
	public void backClosesAnOpenMenuFirstAndTheBannerFailsQuietly() throws Exception {
		FeedActivity screen = discover();
		// the banner asked for an ad; none is served, so it stays hidden
		ViewGroup banner = (ViewGroup) screen.findViewById(R.id.banner_container);
		// The container holds one child, the ad view, which is not shown because no ad was served.
		assertEquals(1, banner.getChildCount());
		assertFalse(banner.getChildAt(0).isShown());

		screen.onChannelButtonClick();
		// Half a second of main-looper time lets the menu finish opening before isMenuShown is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(screen.getNavigateMenuHelper().isMenuShown());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back is consumed (returns true) and only closes the menu, so the screen must
		// not finish.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(screen.getNavigateMenuHelper().isMenuShown());
		assertFalse(screen.isFinishing());

		// With no menu open, the second back finishes the screen.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(screen.isFinishing());
	}
}
