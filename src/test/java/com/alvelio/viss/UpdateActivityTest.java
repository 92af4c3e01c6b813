/*
 * Drives the update prompt through Robolectric. Each test builds UpdateActivity with a download
 * URL and a strict flag, reads the latest dialog and taps its positive button. It then checks
 * which intents the application recorded as started. The non-strict prompt only opens the browser
 * on the URL. The strict prompt shows its own message, hides the way out, and also sends the main
 * feed an intent to finish.
 */
package com.alvelio.viss;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.alvelio.viss.feed.FeedActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateActivityTest extends AppTest {

	private static final String STORE = "http://viss.me/download?from=app&version=2";

	/**
	 * Builds the activity from an explicit intent carrying both extras and runs setup (create,
	 * start, resume), so the dialog is already showing when this returns.
	 */
	private static UpdateActivity prompt(boolean strict) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)
				.putExtra(UpdateActivity.EXTRA_URL, STORE).putExtra(UpdateActivity.EXTRA_IS_STRICT, strict);
		return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
	}

	@Test
	public void updateOpensTheBrowser() {
		Application app = RuntimeEnvironment.getApplication();
		UpdateActivity update = prompt(false);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.update_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets queued work run first, so the finish and the started intents are recorded before
		// the checks.
		Host.settle();

		assertTrue(update.isFinishing());
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(STORE, browser.getDataString());
		// A second null proves the non-strict path starts exactly one activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void strictUpdateAlsoClosesTheApp() {
		Application app = RuntimeEnvironment.getApplication();
		UpdateActivity update = prompt(true);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.update_message_strict), shadowOf(dialog).getMessage().toString());
		// The negative button exists on the dialog but is not shown, so a strict prompt offers no
		// dismissal besides updating.
		assertFalse("no way around it", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();

		assertTrue(update.isFinishing());
		// the most recent first: the browser, then the main feed told to finish
		assertEquals(STORE, shadowOf(app).getNextStartedActivity().getDataString());
		Intent finish = shadowOf(app).getNextStartedActivity();
		assertEquals(FeedActivity.class.getName(), finish.getComponent().getClassName());
		assertEquals(FeedActivity.ACTION_FINISH, finish.getAction());
	}
}
