/*
 * Tests the product filter opened from a merchant's product feed. The feed is reached by routing a
 * link from the main screen. The helpers must run in order: merchantProducts starts the feed,
 * openFilter taps its filter button and builds ProductFilterActivity from the started intent after
 * pausing and stopping the feed, choices are made on the filter, and back destroys the filter and
 * resumes the feed. The colour choice runs in a second activity whose result is handed back to the
 * filter with receiveResult, as the system would deliver it.
 */
package com.alvelio.viss.feed.productfilter;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.activity.VissTabActivity;
import com.alvelio.viss.feed.FeedActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.product.model.Product;
import com.alvelio.rangeseekbar.SteppedRangeSeekBar;
import com.etsy.android.grid.StaggeredGridView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ProductFilterActivityTest extends AppTest {

	/**
	 * Pops the application's next started intent, or null when there is none.
	 */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The merchant's products, from a link followed on the main screen. */
	static ActivityController<FeedActivity> merchantProducts() {
		VissTabActivity screen = startApp();
		// The link is handled on the main screen, and the FeedActivity is built from the intent
		// that handling started, because Robolectric records started activities without launching
		// them.
		RouteHelper.getInstance().handleURL(screen,
				Uri.parse("viss://feeds/showMerchantWithLookOrProduct/50e62b20066bec8639000020/product"));
		ActivityController<FeedActivity> feed = Robolectric.buildActivity(FeedActivity.class, nextStarted()).setup();
		// One second of looper time lets delayed posts run before the products are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Host.settle();
		return feed;
	}

	/** Opens the filter as the feed's filter button does (the app keeps that button hidden). */
	static ActivityController<ProductFilterActivity> openFilter(ActivityController<FeedActivity> feed) {
		feed.get().findViewById(R.id.ImageButtonFilter).performClick();
		Intent intent = nextStarted();
		// The preference key extra must be the merchant id from the link.
		assertEquals("50e62b20066bec8639000020", intent.getStringExtra(ProductFilterActivity.EXTRA_PREF_KEY));
		// The feed is paused and stopped as when another activity covers it, so back can restart
		// it through the normal lifecycle.
		feed.pause().stop();
		ActivityController<ProductFilterActivity> filter = Robolectric.buildActivity(ProductFilterActivity.class, intent).setup();
		Host.settle();
		return filter;
	}

	/** Leaves the filter and shows the feed again. */
	static StaggeredGridView back(ActivityController<ProductFilterActivity> filter, ActivityController<FeedActivity> feed) {
		// The order follows the system: the filter is torn down first, then the feed goes through
		// restart, start and resume, after which its grid should reflect the filter.
		filter.pause().stop().destroy();
		feed.restart().start().resume();
		Host.settle();
		return (StaggeredGridView) feed.get().findViewById(R.id.grid_view);
	}

	static String title(StaggeredGridView grid, int row) {
		// optString gives an empty string when a product has no "title".
		return ((Product) grid.getAdapter().getItem(row)).getJSONObject().optString("title");
	}

	/** Taps the filter's preference row with this key. */
	static void tap(ProductFilterActivity screen, int key) {
		// Rows are matched by identity against the Preference instance. A key that is not listed
		// makes the loop run past the adapter's end.
		Preference preference = screen.findPreference(screen.getString(key));
		ListView prefs = screen.getListView();
		int row = 0;
		while (prefs.getAdapter().getItem(row) != preference) {
			row++;
		}
		// getChildAt uses the adapter position as the child index, which holds only while the
		// preference list is unscrolled.
		prefs.performItemClick(prefs.getChildAt(row), row, 0);
	}

	/** Opens the colour list from the filter's colour row. */
	static ColorFilterActivity openColours(ProductFilterActivity screen) {
		tap(screen, R.string.pref_product_filter_color);
		return Robolectric.buildActivity(ColorFilterActivity.class, nextStarted()).setup().get();
	}

	/** Picks the colour in that row and hands the choice back to the filter, as the system does. */
	static void pickColour(ProductFilterActivity screen, ColorFilterActivity colours, int row) {
		ListView list = colours.getListView();
		// The click sets the colour screen's result. The filter's pending request is then popped
		// and answered with that result code and intent.
		list.performItemClick(list.getChildAt(row), row, 0);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
				shadowOf(colours).getResultCode(), shadowOf(colours).getResultIntent());
	}

	@Test
	public void chosenItemTypeAndColourReloadTheProducts() throws Exception {
		ActivityController<FeedActivity> feed = merchantProducts();
		// Before filtering, the merchant shows five products.
		assertEquals(5, ((StaggeredGridView) feed.get().findViewById(R.id.grid_view)).getAdapter().getCount());
		ActivityController<ProductFilterActivity> filter = openFilter(feed);
		ProductFilterActivity screen = filter.get();
		// The watches type is chosen before colours are opened, because the colour list is read
		// from the chosen type.
		screen.findViewById(R.id.imageButtonWatches).performClick();
		Host.settle();

		ColorFilterActivity colours = openColours(screen);
		ListView list = colours.getListView();
		// "show all", then the watch colours of the server's filter definition
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Brown", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
		// Row 1 is the first real colour after "show all".
		pickColour(screen, colours, 1);
		assertEquals("Brown", screen.findPreference(screen.getString(R.string.pref_product_filter_color)).getSummary().toString());

		StaggeredGridView grid = back(filter, feed);
		// Only one watch matches the chosen colour.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Classic Leather Watch", title(grid, 0));
	}

	@Test
	public void narrowedPriceRangeKeepsTheProductsInsideIt() throws Exception {
		// the device's currency is US dollars (Robolectric's locale is en-US); the products are priced in HKD
		ActivityController<FeedActivity> feed = merchantProducts();
		ActivityController<ProductFilterActivity> filter = openFilter(feed);
		ProductFilterActivity screen = filter.get();
		screen.findViewById(R.id.imageButtonWatches).performClick();
		Host.settle();
		narrowPrice(screen, 1000, 2000);

		StaggeredGridView grid = back(filter, feed);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Classic Leather Watch", title(grid, 0));
	}

	/** Sets the range in the price dialog and confirms it. */
	static void narrowPrice(ProductFilterActivity screen, int min, int max) {
		tap(screen, R.string.pref_product_filter_price_range);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The range bar is the second child of the dialog's custom view.
		SteppedRangeSeekBar bar = (SteppedRangeSeekBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
		bar.setSelectedMinValue(min);
		bar.setSelectedMaxValue(max);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	@Test
	public void typeWithoutPricesAfterARotationDropsTheEarlierRangeAndListsAColourWithoutHex() throws Exception {
		// the server's definition gives men's leather no prices and a colour without a hex value
		JSONObject mls = AppTest.<JSONObject>serverData("productFilter").getJSONObject("MLs");
		mls.remove("price");
		mls.getJSONArray("colors").put(new JSONObject().put("name", "Tan"));
		ActivityController<FeedActivity> feed = merchantProducts();
		// The filter button is still shown when the definition has a type without prices.
		assertEquals(View.VISIBLE, feed.get().findViewById(R.id.ImageButtonFilter).getVisibility());
		ActivityController<ProductFilterActivity> filter = openFilter(feed);
		filter.get().findViewById(R.id.imageButtonWatches).performClick();
		Host.settle();
		// The range is set while watches are chosen. After the recreate, switching to men's
		// leather must drop it, so both brown products appear regardless of price.
		narrowPrice(filter.get(), 1000, 2000);

		filter.recreate();
		Host.settle();
		ProductFilterActivity screen = filter.get();
		screen.findViewById(R.id.imageButtonMls).performClick();
		Host.settle();
		ColorFilterActivity colours = openColours(screen);
		ListView list = colours.getListView();
		// The appended colour sits at row 3, after "show all" and the type's other two colours.
		assertEquals("Tan", ((TextView) list.getChildAt(3).findViewById(android.R.id.text1)).getText().toString());
		pickColour(screen, colours, 1);

		// men's leather in brown, at any price
		StaggeredGridView grid = back(filter, feed);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Men's Leather Wallet", title(grid, 0));
		assertEquals("Classic Leather Watch", title(grid, 1));
	}

	@Test
	public void filterWithNothingPickedKeepsAllProducts() throws Exception {
		ActivityController<FeedActivity> feed = merchantProducts();
		// Opening and leaving the filter with nothing chosen keeps all five products in their
		// original order.
		StaggeredGridView grid = back(openFilter(feed), feed);
		assertEquals(5, grid.getAdapter().getCount());
		assertEquals("Steel Chronograph Watch", title(grid, 0));
	}
}
