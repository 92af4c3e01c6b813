/*
 * Tests how the discover feed's navigation menu and a merchant link fill the staggered grid.
 * Picking a channel row shows featured users followed by the channel's posts, and picking a
 * merchant row shows only its looks. A product link fills the grid with product cells whose pages
 * can be swiped. row finds a menu position by the name of its Channel or User item, and title
 * reads the product page the pager shows.
 */
package com.alvelio.viss.helper;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.activity.VissTabActivity;
import com.alvelio.viss.feed.FeedActivity;
import com.alvelio.viss.feed.ProductFeedBaseAdapter;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.model.Channel;
import com.alvelio.viss.model.Post;
import com.alvelio.viss.model.User;
import com.alvelio.viss.product.ProductActivity;
import com.alvelio.viss.product.view.ProductInfoView;
import com.etsy.android.grid.StaggeredGridView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigateMenuHelperTest extends AppTest {

	/** Lets the menu's slide animations (300 ms, closing after a 300 ms delay) run. */
	static void animate() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Host.settle();
	}

	static int row(ListAdapter rows, String name) {
		for (int i = 0; i < rows.getCount(); i++) {
			Object item = rows.getItem(i);
			// && binds tighter than ||, so each instanceof test guards its own cast; the first
			// matching position is returned, so a name shared by two rows yields the earlier one.
			if (item instanceof Channel && name.equals(((Channel) item).getName())
					|| item instanceof User && name.equals(((User) item).getName())) {
				return i;
			}
		}
		// A missing name fails the test here rather than clicking a wrong or out-of-range
		// position.
		throw new AssertionError("no menu row " + name);
	}

	@Test
	public void channelAndMerchantRowsShowTheirFeeds() throws Exception {
		VissTabActivity screen = startApp();
		FeedActivity discover = (FeedActivity) Host.currentTab(screen);
		discover.onChannelButtonClick();
		animate();
		NavigateMenuHelper menu = discover.getNavigateMenuHelper();
		assertTrue(menu.isMenuShown());
		ListView list = menu.getListView();
		// the featured merchant and the three channels
		assertEquals(7, list.getAdapter().getCount());

		// No row view is passed, only the position found by name; animate lets the menu slide shut
		// before isMenuShown is checked.
		list.performItemClick(null, row(list.getAdapter(), "Workwear"), 0);
		animate();
		assertFalse(menu.isMenuShown());
		StaggeredGridView grid = (StaggeredGridView) discover.findViewById(R.id.grid_view);
		// two featured users, then the channel's two posts
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("user", ((Post) grid.getAdapter().getItem(0)).getJSONObject().optString("type"));
		assertEquals("Leo Park", ((TextView) grid.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
		// Tapping the image of the first grid cell starts the profile screen for that user, who is
		// given by id in the intent.
		grid.getChildAt(0).findViewById(R.id.imageViewFeed).performClick();
		Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DetailActivity.ACTION_SHOW_PROFILE, profile.getAction());
		assertEquals("5f1a00000000000000000002", profile.getStringExtra(DetailActivity.EXTRA_USER_ID));

		// The menu is reopened and the same ListView is reused; row looks the merchant up again
		// rather than relying on a fixed position.
		discover.onChannelButtonClick();
		animate();
		list.performItemClick(null, row(list.getAdapter(), "Mode Atelier"), 0);
		animate();
		// the merchant's looks: its own posts and the post showing its bag
		assertEquals(3, grid.getAdapter().getCount());
		// Each of the three cells must be a post, with no featured users in front of them.
		for (int i = 0; i < 3; i++) {
			assertEquals("post", ((Post) grid.getAdapter().getItem(i)).getJSONObject().optString("type"));
		}
	}

	@Test
	public void merchantProductsFillTheGrid() throws Exception {
		// a link to the merchant's products, followed from the main screen
		RouteHelper.getInstance().handleURL(startApp(),
				Uri.parse("viss://feeds/showMerchantWithLookOrProduct/50e62b20066bec8639000020/product"));
		FeedActivity feed = launchStarted(FeedActivity.class);
		animate();
		StaggeredGridView grid = (StaggeredGridView) feed.findViewById(R.id.grid_view);
		assertTrue(grid.getAdapter() instanceof ProductFeedBaseAdapter);
		assertEquals(5, grid.getAdapter().getCount());
		assertTrue(grid.getChildAt(0) instanceof ProductInfoView);
		assertEquals("Steel Chronograph Watch", ((TextView) grid.getChildAt(0).findViewById(R.id.textViewTitle)).getText().toString());

		// the second product opens on its own page, its neighbours a swipe away
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		ProductActivity product = launchStarted(ProductActivity.class);
		// The pager is taken as the first child of the view with id 1 on the product screen.
		ViewPager pages = (ViewPager) ((ViewGroup) product.findViewById(1)).getChildAt(0);
		assertEquals(5, pages.getAdapter().getCount());
		// Current item 1 is the position of the cell tapped in the grid.
		assertEquals(1, pages.getCurrentItem());
		assertEquals("Men's Leather Wallet", title(pages));
		pages.beginFakeDrag();
		// Dragging left by one full page width advances one page, and animate lets the pager
		// settle there, so the title moves from the second product to the third.
		pages.fakeDragBy(-pages.getWidth());
		pages.endFakeDrag();
		animate();
		assertEquals("Women's Leather Tote", title(pages));
	}

	/** The product title on the page the pager shows. */
	static String title(ViewPager pages) {
		for (int i = 0; i < pages.getChildCount(); i++) {
			// The child whose left edge equals the pager's scroll offset is the page in view; in
			// mid-scroll none may match, and null is returned.
			if (pages.getChildAt(i).getLeft() == pages.getScrollX()) {
				return ((TextView) pages.getChildAt(i).findViewById(R.id.textViewTitle)).getText().toString();
			}
		}
		return null;
	}
}
