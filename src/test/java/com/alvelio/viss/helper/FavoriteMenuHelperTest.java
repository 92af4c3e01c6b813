/*
 * Exercises the profile screen's menus with a seeded user logged in. The liked-posts and wishlist
 * lists open a post and a product page. The notification badge shows an unread count that drops to
 * zero once the notifications screen is opened. openProfile logs in, launches the tab screen and
 * opens the profile, and animate advances the main looper's clock past the menus' animations and
 * then settles.
 */
package com.alvelio.viss.helper;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.activity.NotificationActivity;
import com.alvelio.viss.activity.VissTabActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.product.ProductActivity;
import com.alvelio.viss.product.model.Product;
import com.alvelio.viss.widget.CircleImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FavoriteMenuHelperTest extends AppTest {

	static void animate() {
		// Moves the looper's virtual clock forward a full second so delayed animation steps run,
		// then settle finishes any work those steps started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Host.settle();
	}

	/** Mia's profile, opened with the tab bar's profile icon. */
	static DetailActivity openProfile() {
		// Logging in before startApp means the tab bar's account icon already leads to the profile
		// instead of the log-in screen.
		logIn("mia@example.com", "miapass123");
		VissTabActivity screen = startApp();
		screen.findViewById(R.id.login).performClick();
		DetailActivity profile = launchStarted(DetailActivity.class);
		animate();
		return profile;
	}

	static Intent nextStarted() {
		// Takes the next activity intent from the application's queue, so each call consumes one;
		// it returns null if nothing was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void likedPostsAndWishlistOpenTheirScreens() throws Exception {
		DetailActivity profile = openProfile();
		// the server's 120 px picture, scaled into the 32 px circle
		CircleImageView picture = (CircleImageView) profile.findViewById(R.id.imageViewProfile);
		assertEquals(32, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		profile.findViewById(R.id.imageButtonFavorite).performClick();
		animate();
		ListView list = (ListView) profile.findViewById(R.id.listViewFavorite);
		// Mia's three liked posts; the second page came back empty, so no load-more row is left
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Leo Park", ((TextView) list.getChildAt(0).findViewById(R.id.textViewTitle)).getText().toString());
		// The click is made on position 0 of the list; the started intent carries the post as a
		// JSON string whose _id is then checked.
		list.performItemClick(list.getChildAt(0), 0, 0);
		animate();
		Intent post = nextStarted();
		assertEquals(DetailActivity.ACTION_SHOW_POST, post.getAction());
		assertEquals("5f1b00000000000000000008", new JSONObject(post.getStringExtra(DetailActivity.EXTRA_POST)).getString("_id"));

		// The favourite button is tapped again before the wishlist button; the count is read from
		// the ListView captured earlier, so the same list now holds the wishlist's single item.
		profile.findViewById(R.id.imageButtonFavorite).performClick();
		animate();
		profile.findViewById(R.id.imageButtonWishlist).performClick();
		animate();
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		animate();
		Intent product = nextStarted();
		assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
		// The products extra is parsed back with Product.get into an array, and its first entry is
		// the tapped product.
		assertEquals("Rose Gold Bracelet", Product.get(product.getStringExtra("products")).getJSONObject(0).optString("title"));
	}

	@Test
	public void notificationBadgeShowsTheUnreadCountUntilRead() throws Exception {
		DetailActivity profile = openProfile();
		TextView count = (TextView) profile.findViewById(R.id.textViewNotificationCount);
		// the seed's unread notifications for Mia
		assertEquals("3", count.getText().toString());
		assertTrue(count.isShown());
		assertTrue(profile.findViewById(R.id.imageViewNotificationBadge).isShown());

		profile.findViewById(R.id.imageButtonNotification).performClick();
		// The assertions read the badge view captured before, so they check that the open profile
		// updates it in place once the notifications screen starts.
		launchStarted(NotificationActivity.class);
		assertEquals("0", count.getText().toString());
		assertFalse(count.isShown());
	}
}
