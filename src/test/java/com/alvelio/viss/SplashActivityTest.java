/*
 * Tests the splash screen that slides a web page over the screen. With a URL extra it loads that
 * page and moves its container up by one display height; back moves it down by the same height and
 * finishes. Without a URL it finishes at once.
 */
package com.alvelio.viss;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.alvelio.viss.commons.DisplayUtil;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTest {

	private static void animate() {
		// 1500 ms of main-looper time lets the slide animation reach its end before positions are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Host.settle();
	}

	@Test
	public void pageSlidesInAndBackSlidesItAway() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
				.putExtra(SplashActivity.EXTRA_URL, Uri.parse("http://viss.me/posts/5f1b00000000000000000002"));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		animate();
		WebView web = (WebView) splash.findViewById(R.id.webView);
		assertEquals("http://viss.me/posts/5f1b00000000000000000002", shadowOf(web).getLastLoadedUrl());
		// The end position is compared within half a pixel.
		assertEquals(-DisplayUtil.getDisplayHeight(splash), splash.findViewById(R.id.webViewContainer).getTranslationY(), 0.5f);
		assertFalse(splash.isFinishing());

		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		animate();
		assertEquals(DisplayUtil.getDisplayHeight(splash), splash.findViewById(R.id.webViewContainer).getTranslationY(), 0.5f);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void withoutAPageItCloses() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)).setup().get();
		assertTrue(splash.isFinishing());
	}
}
