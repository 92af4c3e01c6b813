/*
 * Tests the Channel tab. Its list holds a header row, a featured merchant and channels. Opening a
 * channel shows its staggered grid of posts, and a post opens in detail. A merchant's looks page
 * in, and back returns to the list. Screens are reached through MagazineActivityTest's launch, tap
 * and back helpers.
 */
package com.alvelio.viss.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.util.ServiceRequest;
import com.etsy.android.grid.StaggeredGridView;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

import static com.alvelio.viss.activity.MagazineActivityTest.launchMain;
import static com.alvelio.viss.activity.MagazineActivityTest.pressBack;
import static com.alvelio.viss.activity.MagazineActivityTest.tap;
import static com.alvelio.viss.feed.FeedActivityTest.swipeUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class ChannelActivityTest extends AppTest {

	/**
	 * Rows without a textViewItemType child are read as TextViews themselves, like the header; any
	 * other row type would throw ClassCastException.
	 */
	static String rowText(ListView rows, int position) {
		View row = rows.getChildAt(position);
		TextView name = (TextView) row.findViewById(R.id.textViewItemType);
		return (name != null ? name : (TextView) row).getText().toString();
	}

	@Test
	public void channelsAndFeaturedMerchantsListWithBannersAndAChannelOpensItsFeed() throws Exception {
		Activity channel = tap(launchMain(), R.id.channel);
		assertEquals(ChannelActivity.class, channel.getClass());
		ListView rows = (ListView) channel.findViewById(R.id.listViewChannel);
		// Five rows: the FEATURED header, one merchant and three channels, checked by position
		// below.
		assertEquals(5, rows.getAdapter().getCount());
		assertEquals("FEATURED", rowText(rows, 0));
		assertEquals("Mode Atelier", rowText(rows, 1));
		assertEquals("Street Style", rowText(rows, 2));
		assertEquals("Weekend Looks", rowText(rows, 3));
		assertEquals("Workwear", rowText(rows, 4));
		assertNotNull(((ImageView) rows.getChildAt(2).findViewById(R.id.imageViewBackground)).getDrawable());

		// Position 2 is the first channel; clicking shows that channel's grid inside the same
		// ChannelActivity.
		rows.performItemClick(rows.getChildAt(2), 2, 0);
		Host.settle();
		StaggeredGridView grid = (StaggeredGridView) channel.findViewById(R.id.grid_view);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Mia Chen", ((TextView) grid.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
		grid.getChildAt(0).findViewById(R.id.imageViewFeed).performClick();
		Host.settle();
		// The image click starts DetailActivity, which launchStarted builds from the recorded
		// intent; "1 / 3" shows the tapped post is the first of the grid's three.
		DetailActivity detail = launchStarted(DetailActivity.class);
		assertEquals("1 / 3", ((TextView) detail.findViewById(R.id.textViewPage)).getText().toString());
		assertEquals("Scarf season, how I tie it", ((TextView) detail.findViewById(R.id.textViewCaption)).getText().toString());
	}

	@Test
	public void aMerchantRowOpensItsLooksPageByPageAndBackReturnsToTheList() throws Exception {
		logIn("shop@example.com", "shoppass123");
		// Eleven uploads as the merchant account give it more looks than the first page shows.
		for (int i = 0; i < 11; i++) {
			assertNotNull(ServiceRequest.uploadPost(new File("stubs/server/images/post-1.png").getAbsolutePath(),
					new JSONObject().put("post_caption", "look " + i)));
		}
		Activity screen = launchMain();
		Activity channel = tap(screen, R.id.channel);
		ListView rows = (ListView) channel.findViewById(R.id.listViewChannel);
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		Host.settle();
		StaggeredGridView grid = (StaggeredGridView) channel.findViewById(R.id.grid_view);
		// ten looks and the loading row, then the rest
		assertEquals(11, grid.getAdapter().getCount());
		assertEquals("Mode Atelier", ((TextView) grid.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
		// swipeUp comes from FeedActivityTest; with the settle it makes the grid load the
		// merchant's next page, taking the count from 11 to 14.
		swipeUp(grid);
		Host.settle();
		assertEquals(14, grid.getAdapter().getCount());

		// Back goes to the main screen's window: the main screen stays open while the channel tab
		// drops the grid and shows its list again.
		pressBack(screen);
		assertFalse(screen.isFinishing());
		assertNull(channel.findViewById(R.id.grid_view));
		rows = (ListView) channel.findViewById(R.id.listViewChannel);
		assertEquals("Mode Atelier", rowText(rows, 1));
	}
}
