/*
 * Checks that the splash ad closes itself on both of its exits: a failed ad load after the
 * launcher start, and the close button on a newly created screen.
 */
package com.alvelio.viss.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.alvelio.viss.R;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SplashAdActivityTest extends AppTest {

	@Test
	public void launcherShowsTheSplashAdWhichClosesWhenNoAdComes() {
		Activity screen = startApp();
		// the Discover feed's banner got no ad either: it stays hidden
		ViewGroup banner = (ViewGroup) Host.currentTab(screen).findViewById(R.id.banner_container);
		assertTrue(banner.getChildAt(0) instanceof PublisherAdView);
		assertEquals(View.GONE, banner.getChildAt(0).getVisibility());

		// the first resume starts the splash ad; the ad fails to load and the screen closes
		SplashAdActivity splash = launchStarted(SplashAdActivity.class);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void closeButtonClosesTheSplashAd() {
		// Only create runs, without resume, so the screen is still open when the close button is
		// clicked.
		SplashAdActivity splash = Robolectric.buildActivity(SplashAdActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SplashAdActivity.class)).create().get();
		assertFalse(splash.isFinishing());
		splash.findViewById(R.id.close).performClick();
		assertTrue(splash.isFinishing());
	}
}
