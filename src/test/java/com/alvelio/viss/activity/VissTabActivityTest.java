package com.alvelio.viss.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.VissApplication;
import com.alvelio.viss.feed.FeedActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.etsy.android.grid.StaggeredGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VissTabActivityTest extends AppTest {

	@Test
	public void launcherShowsFourTabsWithTheDiscoverFeed() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.alvelio.viss");
		assertEquals(VissTabActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(RuntimeEnvironment.getApplication() instanceof VissApplication);
		// the last step of VissApplication.onCreate
		assertTrue(ImageLoader.getInstance().isInited());

		Activity screen = Robolectric.buildActivity(VissTabActivity.class, launch).setup().get();
		Host.settle();

		TabHost tabs = (TabHost) screen.findViewById(android.R.id.tabhost);
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertEquals("Discover", ((TextView) screen.findViewById(R.id.discover)).getText().toString());
		assertEquals("Magazine", ((TextView) screen.findViewById(R.id.magazine)).getText().toString());
		assertEquals("Shop", ((TextView) screen.findViewById(R.id.shop)).getText().toString());
		assertTrue(screen.findViewById(R.id.channel).isShown());

		assertEquals("1", tabs.getCurrentTabTag());
		Activity discover = Host.currentTab(screen);
		assertTrue(discover instanceof FeedActivity);
		StaggeredGridView grid = (StaggeredGridView) discover.findViewById(R.id.grid_view);
		assertTrue("seeded posts listed", grid.getAdapter().getCount() > 1);
	}
}
