/*
 * Drives the product screen through the running app. discover starts the app and takes its
 * Discover tab, and openProduct taps the first thumbnail in one post's product strip, then returns
 * the product screen that tap started. Each test then asserts on that screen's views. Within a
 * test, data changes persist: a wishlist change or an order placed earlier shows when the same
 * product is opened again. Host.settle follows each action that starts background work, so the
 * asserts see its result.
 */
package com.alvelio.viss.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.product.model.Order;
import com.alvelio.viss.view.KeywordFlowLayout;
import com.alvelio.viss.widget.MGridView;
import com.viewpagerindicator.LinePageIndicator;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductActivityTest extends AppTest {

	/** The Discover tab of the main screen, started as the launcher does. */
	public static Activity discover() {
		// startApp comes from AppTest, and Host.currentTab picks out the activity of the tab the
		// main screen shows, which holds the Discover grid.
		Activity screen = startApp();
		return Host.currentTab(screen);
	}

	/** Taps the product thumbnail in the strip of the Discover post by the given author. */
	static ProductActivity openProduct(Activity discover, String author) {
		ViewGroup grid = (ViewGroup) discover.findViewById(R.id.grid_view);
		// Cells are matched by the text of their author name view. The first matching child wins,
		// so with two posts by one author the earlier cell is opened.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			TextView name = (TextView) cell.findViewById(R.id.textViewName);
			// Cells without a name view are skipped rather than failing with a
			// NullPointerException.
			if (name != null && author.equals(name.getText().toString())) {
				MGridView strip = (MGridView) cell.findViewById(R.id.product_gridview);
				// Position 0 and id 0 reach the strip's item click listener as a tap on its first
				// thumbnail would.
				strip.performItemClick(strip.getChildAt(0), 0, 0);
				// Settling lets the click finish starting its activity before launchStarted builds
				// that product screen.
				Host.settle();
				return launchStarted(ProductActivity.class);
			}
		}
		// Reached only when no child of the grid shows this author, so the failure names the
		// missing author.
		throw new AssertionError("no post by " + author);
	}

	/**
	 * Throws if the id is missing from the screen or names a view that is not a TextView.
	 */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void discoverStripOpensTheProductWithItsImagesPriceSourceAndInventory() {
		// No logIn here, so the product page is checked as the app starts, without a signed-in
		// user.
		ProductActivity screen = openProduct(discover(), "Noa Ruiz");

		assertTrue(screen.findViewById(R.id.scrollView).isShown());
		assertEquals("Women's Leather Tote", text(screen, R.id.textViewTitle));
		assertEquals("HK$1,899.00", text(screen, R.id.textViewPrice));
		assertEquals("from Mode Atelier", text(screen, R.id.textViewSource));
		assertEquals("Buy Now", text(screen, R.id.textViewBuyNow));
		KeywordFlowLayout inventory = (KeywordFlowLayout) screen.findViewById(R.id.StyleKeywords);
		assertEquals("Black", ((TextView) inventory.getChildAt(0)).getText().toString());

		ViewPager images = (ViewPager) screen.findViewById(R.id.ViewPager);
		assertEquals("one page per product image", 2, images.getAdapter().getCount());
		((LinePageIndicator) screen.findViewById(R.id.linePageIndicator)).setCurrentItem(1);
		assertEquals(1, images.getCurrentItem());
		// Advancing the main looper by 500 ms runs the posted and delayed work set off by the page
		// change before the description's visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue("the description is back in its place", screen.findViewById(R.id.webViewDescription).isShown());

		screen.findViewById(R.id.imageButtonClose).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void wishlistButtonAddsTheProductToTheFavouritesMenuAndRemovesIt() {
		// Signing in before the app starts makes both the Discover tab and the product screen run
		// as this user.
		logIn("leo@example.com", "leopass123");
		Activity discover = discover();
		ProductActivity screen = openProduct(discover, "Noa Ruiz");
		View wish = screen.findViewById(R.id.imageButtonWishlist);
		// The button's selected state shows wishlist membership: it starts unselected and turns
		// selected only once the click's request has settled.
		assertFalse(wish.isSelected());
		wish.performClick();
		Host.settle();
		assertTrue(wish.isSelected());
		assertEquals(screen.getString(R.string.post_added_closet_toast_message), ShadowToast.getTextOfLatestToast());
		// Finishing the product screen leaves the Discover activity, still alive, to take the next
		// clicks.
		screen.finish();

		discover.findViewById(R.id.imageButtonFavorite).performClick();
		discover.findViewById(R.id.FavoriteMenu).findViewById(R.id.imageButtonWishlist).performClick();
		Host.settle();
		ListView list = (ListView) discover.findViewById(R.id.listViewFavorite);
		// Exactly one row means the wishlist held only the product added above.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Women's Leather Tote", ((TextView) list.getChildAt(0).findViewById(R.id.textViewTitle)).getText().toString());

		// A fresh product screen takes its selected state from loaded data, not from the screen
		// that was finished.
		screen = openProduct(discover, "Noa Ruiz");
		wish = screen.findViewById(R.id.imageButtonWishlist);
		assertTrue("the server keeps the wishlist", wish.isSelected());
		wish.performClick();
		Host.settle();
		assertEquals(screen.getString(R.string.post_removed_closet_toast_message), ShadowToast.getTextOfLatestToast());
		// A third opening confirms that the removal persisted too.
		assertFalse(openProduct(discover, "Noa Ruiz").findViewById(R.id.imageButtonWishlist).isSelected());
	}

	@Test
	public void buyNowChecksOutWhileInStockAndOpensTheProductLinkOnceSoldOut() {
		logIn("leo@example.com", "leopass123");
		Activity discover = discover();
		ProductActivity screen = openProduct(discover, "Mode Atelier");
		assertEquals("Rose Gold Bracelet", text(screen, R.id.textViewTitle));
		screen.findViewById(R.id.imageButtonBuyNow).performClick();
		Host.settle();
		// Container id 1 holds the product fragment, which Buy Now replaces with the checkout form
		// while stock remains.
		assertTrue(screen.getSupportFragmentManager().findFragmentById(1) instanceof ProductCheckoutFragment);

		// another buyer takes the last three "Small" (the "Large" is sold out already)
		Order order = new Order(new JSONObject());
		order.setInventoryId(201);
		order.setQuantity(3);
		order.setFirstname("Leo");
		order.setLastname("Park");
		order.setEmail("leo@example.com");
		order.setPhone("+82 10 5550 0102");
		order.setCustomerId(AccountManager.getInstance().getUserProfile().getId());
		order.setShippingMethodId("fee-pickup-cod");
		// A one-element array lets the anonymous callback hand back the order, since the callback
		// can only capture effectively final locals.
		final Order[] placed = new Order[1];
		Order.create(order, null, new Order.OrderCallback() {
			@Override
			public void onComplete(Order order, JSONResult result, JSONRequest request) {
				placed[0] = order;
			}
		});
		Host.settle();
		// A non-null order shows that the create request completed and its callback ran during the
		// settle.
		assertNotNull(placed[0]);

		// A fresh screen reloads the inventory, which is now used up. Buy Now then starts a VIEW
		// intent for the product link, and the product fragment stays in place.
		screen = openProduct(discover, "Mode Atelier");
		screen.findViewById(R.id.imageButtonBuyNow).performClick();
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://viss.me/products/5f1e00000000000000000002", browser.getDataString());
		assertTrue(screen.getSupportFragmentManager().findFragmentById(1) instanceof ProductFragment);
	}
}
