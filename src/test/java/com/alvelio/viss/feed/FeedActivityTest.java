/*
 * Robolectric tests that drive the feed screens against the stub server that AppTest provides.
 * Each test logs in or registers, starts the app or a feed activity, and waits with Host.settle
 * for requests and the looper to finish. It then reads the StaggeredGridView's adapter and the
 * intents the screens start. Helpers fake a swipe gesture, upload posts through ServiceRequest and
 * pop the next started intent from the shadow application. Pull-to-refresh is never gestured: the
 * SwipeRefreshLayout's private "mListener" field is read by reflection and its onRefresh is called
 * directly.
 */
package com.alvelio.viss.feed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.activity.FindFriendActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.model.Feed;
import com.alvelio.viss.model.Post;
import com.alvelio.viss.model.User;
import com.alvelio.viss.product.ProductActivity;
import com.alvelio.viss.product.model.Product;
import com.alvelio.viss.util.ServiceRequest;
import com.alvelio.viss.view.EmptyView;
import com.alvelio.viss.widget.MGridView;
import com.etsy.android.grid.StaggeredGridView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedActivityTest extends AppTest {

	/**
	 * Discover, shop and plain FeedActivity screens all hold their grid under the same id, so
	 * every test uses this one cast.
	 */
	static StaggeredGridView grid(Activity screen) {
		return (StaggeredGridView) screen.findViewById(R.id.grid_view);
	}

	/**
	 * Uploads the bundled stub image as a new post with the caption and returns the id from the
	 * response's "_id" field; the relative path is resolved against the process's working
	 * directory.
	 */
	static String upload(String caption) throws Exception {
		JSONObject post = ServiceRequest.uploadPost(new File("stubs/server/images/avatar-leo.png").getAbsolutePath(),
				new JSONObject().put("post_caption", caption));
		return post.getString("_id");
	}

	/** A finger drawn up the view, so the list scrolls towards its end. */
	public static void swipeUp(View view) {
		// Every event shares t as its down time, and the moves are spaced 10 ms apart so the
		// gesture has both a distance and a speed.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		// The finger starts 10 px above the bottom edge, and each of the ten moves climbs a tenth
		// of (y - 10). For a 400 px view, y is 390 and each step rises 38 px, so the tenth move
		// reaches y = 10, where ACTION_UP ends the swipe at t + 120.
		float y = view.getHeight() - 10;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * (y - 10) / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 10, 0));
	}

	static Intent nextStarted() {
		// Each call removes the intent from the shadow application's queue, so a second call
		// returns the start after it, or null once none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void discoverPagesAsItScrollsRefreshesAndOpensPostsAndProducts() throws Exception {
		logIn("leo@example.com", "leopass123");
		// These three uploads join the posts the stub server already holds, which together give
		// the counts asserted below.
		for (int i = 0; i < 3; i++) {
			upload("look " + i);
		}
		Activity discover = Host.currentTab(startApp());
		StaggeredGridView grid = grid(discover);
		PostFeedBaseAdapter adapter = (PostFeedBaseAdapter) grid.getAdapter();
		// first page: 10 of the 11 posts, then the load-more row
		assertEquals(11, adapter.getCount());
		// Index 10 is the eleventh row, the first one past the 10-post page.
		assertTrue(adapter.isLoadMoreRow(10));

		// Scrolling to the end loads the next page. The count stays 11 because the load-more row
		// is replaced by the one remaining post, and no further load-more row follows.
		swipeUp(grid);
		Host.settle();
		assertEquals(11, adapter.getCount());
		assertFalse(adapter.isLoadMoreRow(10));
		assertEquals("5f1b00000000000000000001", ((Post) adapter.getItem(10)).getId());

		// pull to refresh brings a post made since to the top
		String newest = upload("new look");
		// The grid is returned to the top before the listener is invoked, so child 0 below is the
		// first adapter row.
		grid.setSelection(0);
		Host.settle();
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
				discover.findViewById(R.id.swipyrefreshlayout), "mListener")).onRefresh();
		Host.settle();
		assertEquals(newest, ((Post) adapter.getItem(0)).getId());

		// After the refresh, child 0 shows the newest post, so the started intent must carry
		// position 0.
		grid.getChildAt(0).findViewById(R.id.imageViewFeed).performClick();
		Intent post = nextStarted();
		assertEquals(DetailActivity.ACTION_SHOW_POST, post.getAction());
		assertEquals(0, post.getIntExtra(DetailActivity.EXTRA_FEED_POSITION, -1));
		// The intent holds a key, not the posts; looking that key up through Feed.get must yield a
		// feed whose first post is the new upload.
		assertEquals(newest, Feed.get(post.getStringExtra(DetailActivity.EXTRA_FEED_KEY)).getPost(0).getId());

		// scrolls down to a post with a product strip
		MGridView strip = null;
		// At most three swipes are tried, and after each one every visible row is checked for a
		// VISIBLE product strip. If none turns up, strip stays null and the click below fails with
		// a NullPointerException.
		for (int swipes = 0; strip == null && swipes < 3; swipes++) {
			swipeUp(grid);
			Host.settle();
			for (int i = 0; strip == null && i < grid.getChildCount(); i++) {
				MGridView candidate = (MGridView) grid.getChildAt(i).findViewById(R.id.product_gridview);
				// A hidden strip sets strip back to null, so the inner loop keeps scanning; the
				// first visible strip ends both loops.
				strip = candidate.getVisibility() == View.VISIBLE ? candidate : null;
			}
		}
		strip.performItemClick(strip.getChildAt(0), 0, 0);
		Intent product = nextStarted();
		assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
		// The first product's "_id" in the strip must match the first product of the "products"
		// extra, which is read back through Product.get.
		assertEquals(((Product) strip.getAdapter().getItem(0)).getJSONObject().optString("_id"),
				Product.get(product.getStringExtra("products")).getJSONObject(0).optString("_id"));
	}

	@Test
	public void shopTabListsOnlyPostsWithProducts() throws Exception {
		Activity screen = startApp();
		// Tapping the shop button switches the host's tab, and Host.currentTab then returns the
		// hosted ShopActivity.
		screen.findViewById(R.id.shop).performClick();
		Host.settle();
		Activity shop = Host.currentTab(screen);
		assertTrue(shop instanceof ShopActivity);
		StaggeredGridView grid = grid(shop);
		// Only three rows appear, and each one's JSON has "has_products" true.
		assertEquals(3, grid.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			assertTrue(((Post) grid.getAdapter().getItem(i)).getJSONObject().optBoolean("has_products"));
		}
		// Row 1 is used so that the position carried by the post intent, 1, can be told apart from
		// a default of 0.
		MGridView strip = (MGridView) grid.getChildAt(1).findViewById(R.id.product_gridview);
		strip.performItemClick(strip.getChildAt(0), 0, 0);
		assertEquals(ProductActivity.class.getName(), nextStarted().getComponent().getClassName());
		grid.getChildAt(1).findViewById(R.id.imageViewFeed).performClick();
		Intent post = nextStarted();
		assertEquals(DetailActivity.ACTION_SHOW_POST, post.getAction());
		assertEquals(1, post.getIntExtra(DetailActivity.EXTRA_FEED_POSITION, -1));

		// a merchant's looks picked in the channel menu have no item types to choose from
		((ShopActivity) shop).onChannelButtonClick();
		// Advancing the main looper by one second runs delayed posts, such as opening the channel
		// menu, before its list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Host.settle();
		ListView menu = ((ShopActivity) shop).getNavigateMenuHelper().getListView();
		int merchant = 0;
		// Rows are skipped until the first User entry. If the menu has none, getItem eventually
		// runs past the end and throws.
		while (!(menu.getAdapter().getItem(merchant) instanceof User)) {
			merchant++;
		}
		menu.performItemClick(null, merchant, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Host.settle();
		assertFalse(shop.findViewById(R.id.imageButtonType).isEnabled());
	}

	@Test
	public void recreatedFeedsKeepTheShopScopeAndDoNotFollowAHandledLinkAgain() throws Exception {
		ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup();
		Host.settle();
		shop.recreate();
		Host.settle();
		assertEquals(3, grid(shop.get()).getAdapter().getCount());

		ActivityController<FeedActivity> feed = Robolectric.buildActivity(FeedActivity.class).setup();
		Host.settle();
		RouteHelper.getInstance().handleURL(feed.get(), Uri.parse("viss://feeds/showCategory/shop"));
		feed.newIntent(nextStarted());
		Host.settle();
		assertEquals(3, grid(feed.get()).getAdapter().getCount());
		// A null action after handling shows the activity cleared the routed action, so a recreate
		// does not follow the same link again.
		assertNull(feed.get().getIntent().getAction());
	}

	@Test
	public void followingFeedIsEmptyUntilSomeoneIsFollowed() throws Exception {
		// A new account follows nobody, so the following feed starts empty.
		AccountManager.getInstance().register("email", RuntimeEnvironment.getApplication(),
				new JSONObject().put("email", "new@example.com").put("password", "newpass123"), new JSONObject());
		Host.settle();
		Intent intent = RouteHelper.getFeedIntent(RuntimeEnvironment.getApplication(), "following", "all");
		FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, intent).setup().get();
		Host.settle();
		StaggeredGridView grid = grid(feed);
		// The single row is the EmptyView, not a post, and it carries the find-friends button.
		assertEquals(1, grid.getAdapter().getCount());
		EmptyView empty = (EmptyView) grid.getChildAt(0);
		View findFriends = empty.findViewById(R.id.buttonFindFriend);
		assertTrue(findFriends.isShown());
		findFriends.performClick();
		assertEquals(FindFriendActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Following one user server-side and then refreshing should fill the feed with that user's
		// posts.
		ServiceRequest.followUser("5f1a00000000000000000002", true);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
				feed.findViewById(R.id.swipyrefreshlayout), "mListener")).onRefresh();
		Host.settle();
		// Leo's two posts
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Leo Park", ((Post) grid.getAdapter().getItem(0)).getAuthor().optString("name"));
	}

	@Test
	public void itemTypePickerReloadsTheFeedWithTheChosenType() throws Exception {
		Activity discover = Host.currentTab(startApp());
		// the feed menu is hidden by the app; its type button's handler opens the picker
		discover.findViewById(R.id.imageButtonType).performClick();
		Host.settle();
		GridView types = (GridView) discover.findViewById(R.id.gridViewTagItemType);
		// The picker lists nine item types, with "accessory" at index 6.
		assertEquals(9, types.getAdapter().getCount());
		assertEquals("accessory", ((JSONObject) types.getAdapter().getItem(6)).optString("key"));
		types.performItemClick(types.getChildAt(6), 6, 0);
		Host.settle();
		// After a choice the picker's grid is removed from the layout, so the lookup finds
		// nothing.
		assertEquals(null, discover.findViewById(R.id.gridViewTagItemType));
		StaggeredGridView grid = grid(discover);
		assertEquals(3, grid.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			// The tags are matched as raw JSON text, which relies on JSONArray.toString writing
			// pairs without spaces.
			assertTrue(((Post) grid.getAdapter().getItem(i)).getTags().toString().contains("\"tag_type\":\"accessory\""));
		}
		assertNotNull(grid.getChildAt(0));
	}
}
