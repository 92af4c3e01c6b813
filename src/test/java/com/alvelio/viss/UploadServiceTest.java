/*
 * Checks that uploads refused by the server each leave their own retry notification, and that
 * firing those notifications' content intents once signed in again uploads both posts. Posting
 * goes through the photo screen helpers of PostPhotoTest. Retry notifications are found by their
 * tag, the service class name plus ".retry". The summary notification uses the bare class name
 * with id 0.
 */
package com.alvelio.viss;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.service.notification.StatusBarNotification;

import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.post.PhotoActivity;
import com.alvelio.viss.post.PostPhotoTest;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.VissServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadServiceTest extends AppTest {

	@Test
	public void eachFailedUploadIsRetriedFromItsOwnNotification() throws Exception {
		logIn("mia@example.com", "miapass123");
		// the server forgets the session, so both uploads are refused
		VissServer.reset();
		post("First", Color.RED);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_start_upload), ShadowToast.getTextOfLatestToast());
		post("Second", Color.BLUE);

		List<Notification> retries = new ArrayList<Notification>();
		// Only notifications tagged as retries are collected; their order in the active list is
		// not relied on, which is why the titles are joined and checked with contains.
		for (StatusBarNotification shown : shadowOf(PostPhotoTest.notifications()).getActiveNotifications()) {
			if ((UploadService.class.getName() + ".retry").equals(shown.getTag())) {
				retries.add(shown.getNotification());
			}
		}
		assertEquals(2, retries.size());
		String titles = retries.get(0).extras.getString(Notification.EXTRA_TITLE) + "," + retries.get(1).extras.getString(Notification.EXTRA_TITLE);
		assertTrue(titles, titles.contains("Upload of First failed") && titles.contains("Upload of Second failed"));
		// Nothing has succeeded yet, so no notification sits under the plain class-name tag with
		// id 0.
		assertNull(shadowOf(PostPhotoTest.notifications()).getNotification(UploadService.class.getName(), 0));

		// signed in again, the user taps both retries
		logIn("mia@example.com", "miapass123");
		for (Notification retry : retries) {
			// Each retry's PendingIntent is sent directly, as a tap on it would; the work it
			// starts runs during the settle below.
			retry.contentIntent.send();
		}
		Host.settle();

		JSONArray feed = PostPhotoTest.discoverFeed(new Intent(Intent.ACTION_MAIN));
		String newest = feed.optJSONObject(0).optString("post_caption") + "," + feed.optJSONObject(1).optString("post_caption");
		// Both orders of the two newest captions are accepted, so the test does not depend on
		// which retry finishes first.
		assertTrue(newest, newest.equals("Second,First") || newest.equals("First,Second"));
		Notification done = shadowOf(PostPhotoTest.notifications()).getNotification(UploadService.class.getName(), 0);
		// One summary covers both uploads, so its title counts 2.
		assertEquals("2 posts uploaded", done.extras.getString(Notification.EXTRA_TITLE));
	}

	/**
	 * Picks a 200 by 200 gallery image in the given colour, confirms it with the done button, and
	 * submits the caption, passing false through to submitCaption.
	 */
	private static void post(String caption, int color) {
		PhotoActivity photo = PostPhotoTest.openPhotoScreen();
		PostPhotoTest.pickFromGallery(photo, PostPhotoTest.galleryImage(color, 200, 200));
		PostPhotoTest.click(photo, R.id.imageButtonDone);
		PostPhotoTest.submitCaption(photo, caption, false);
	}
}
