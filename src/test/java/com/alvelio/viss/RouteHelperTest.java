/*
 * Checks where RouteHelper.handleURL sends links. Post, profile and feed links, and the app's own
 * scheme, start the matching screens with their action and extras. A new-post link sends a
 * signed-out user to log in, and other hosts open in the browser. An unknown path or a null URI
 * returns false and starts nothing.
 */
package com.alvelio.viss;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.feed.FeedActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RouteHelperTest extends AppTest {

	/** A link followed from a screen of the app. */
	private static boolean open(String url) {
		// Each call builds a fresh empty Activity as the context; started intents are read from
		// the application's shadow, not from this screen.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		return RouteHelper.getInstance().handleURL(screen, Uri.parse(url));
	}

	private static Intent started() {
		// Removes and returns the oldest started intent not yet read, or null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void postLinkOpensThePost() {
		assertTrue(open("http://viss.me/posts/5f1b00000000000000000004"));
		DetailActivity detail = launchStarted(DetailActivity.class);
		assertEquals("show_post", detail.getIntent().getAction());
		// The post's title must appear in the text dump of the detail screen, which shows the post
		// itself was loaded and not only the screen.
		assertTrue(Host.describe(detail.getWindow().getDecorView()).contains("\"Denim on denim\""));
	}

	@Test
	public void linksAndTheAppSchemeOpenTheScreensTheyName() {
		assertTrue(open("https://www.viss.me/users/5f1a00000000000000000002"));
		Intent profile = started();
		assertEquals(DetailActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("show_profile", profile.getAction());
		assertEquals("5f1a00000000000000000002", profile.getStringExtra("user_id"));

		// The return value is not checked here. The path gives the popular feed action, and the
		// last segment becomes the single key.
		open("viss://feeds/popular/all");
		Intent feed = started();
		assertEquals(FeedActivity.class.getName(), feed.getComponent().getClassName());
		assertEquals("com.alvelio.viss.feed.popular", feed.getAction());
		assertArrayEquals(new String[] {"all"}, feed.getStringArrayExtra("keys"));

		// signed out, a new post asks for a log-in first
		assertTrue(open("http://viss.me/posts/new"));
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());

		// other sites go to the browser
		assertTrue(open("http://example.org/page"));
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/page", browser.getDataString());
	}

	@Test
	public void unknownActionIsTurnedAway() {
		// An unrecognised path on the app's own host returns false. The null URI is passed with
		// the application as context, and neither call starts a screen.
		assertFalse(open("http://viss.me/coupons/5"));
		assertFalse(RouteHelper.getInstance().handleURL(RuntimeEnvironment.getApplication(), null));
		assertNull(started());
	}
}
