/*
 * Tests the launcher's tab screen. The launch intent resolves to VissTabActivity, the application
 * class has initialised the image loader, and four tabs show with the Discover grid filled.
 * Opening and destroying the main screen and a post must add no observers to AccountManager's
 * static observable and leave the application's activities list empty. Recreating on a tablet in
 * landscape must not start the splash ad again.
 */
package com.alvelio.viss.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.VissApplication;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.feed.FeedActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.etsy.android.grid.StaggeredGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VissTabActivityTest extends AppTest {

	@Test
	public void launcherShowsFourTabsWithTheDiscoverFeed() throws Exception {
		// The launch intent comes from the package manager, as a launcher would obtain it.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.alvelio.viss");
		assertEquals(VissTabActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(RuntimeEnvironment.getApplication() instanceof VissApplication);
		// the last step of VissApplication.onCreate
		assertTrue(ImageLoader.getInstance().isInited());

		Activity screen = Robolectric.buildActivity(VissTabActivity.class, launch).setup().get();
		Host.settle();

		TabHost tabs = (TabHost) screen.findViewById(android.R.id.tabhost);
		// Four tabs: three have text labels checked here, and the channel tab is only checked for
		// being shown.
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertEquals("Discover", ((TextView) screen.findViewById(R.id.discover)).getText().toString());
		assertEquals("Magazine", ((TextView) screen.findViewById(R.id.magazine)).getText().toString());
		assertEquals("Shop", ((TextView) screen.findViewById(R.id.shop)).getText().toString());
		assertTrue(screen.findViewById(R.id.channel).isShown());

		// Tag 1 is current on launch, and it hosts the Discover FeedActivity.
		assertEquals("1", tabs.getCurrentTabTag());
		Activity discover = Host.currentTab(screen);
		assertTrue(discover instanceof FeedActivity);
		StaggeredGridView grid = (StaggeredGridView) discover.findViewById(R.id.grid_view);
		assertTrue("seeded posts listed", grid.getAdapter().getCount() > 1);
	}

	/** Opens the main screen and a post from it, then leaves both. */
	private static void openAndLeaveAPost(Application app) throws Exception {
		ActivityController<VissTabActivity> main = Robolectric.buildActivity(VissTabActivity.class,
				app.getPackageManager().getLaunchIntentForPackage("com.alvelio.viss")).setup();
		Host.settle();
		// showPost records a start intent for DetailActivity, which is built from that intent;
		// both screens are then torn down through pause, stop and destroy.
		RouteHelper.getInstance().showPost(Host.currentTab(main.get()), new JSONObject().put("_id", "5f1b00000000000000000001"));
		ActivityController<DetailActivity> post = Robolectric.buildActivity(DetailActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		Host.settle();
		post.pause().stop().destroy();
		main.pause().stop().destroy();
	}

	@Test
	public void closedScreensLeaveNothingRegistered() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Reads the private static observable by reflection so its observer count can be compared.
		Observable accounts = ReflectionHelpers.getStaticField(AccountManager.class, "observable");
		// the first visit also sets up the singletons that last as long as the app
		openAndLeaveAPost(app);
		// The count is taken after the first visit, so observers set up once for the app's life
		// are not counted; a second visit must add none.
		int observers = accounts.countObservers();
		openAndLeaveAPost(app);
		assertEquals(observers, accounts.countObservers());
		// The application's private activities list must be empty once both screens are destroyed.
		assertTrue(ReflectionHelpers.<List<?>>getField(app, "activities").isEmpty());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void rotatingATabletDoesNotShowTheSplashAdAgain() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<VissTabActivity> main = Robolectric.buildActivity(VissTabActivity.class,
				app.getPackageManager().getLaunchIntentForPackage("com.alvelio.viss")).setup();
		Host.settle();
		// Clears the intents from the first start, including any splash ad, so only starts caused
		// by recreating are checked.
		shadowOf(app).clearNextStartedActivities();

		// +land adds landscape to the sw600dp qualifier before recreate, as a rotation would.
		RuntimeEnvironment.setQualifiers("+land");
		main.recreate();
		Host.settle();
		// Drains every intent started during recreate; none may target SplashAdActivity.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
			assertNotEquals(SplashAdActivity.class.getName(), started.getComponent().getClassName());
		}
	}
}
