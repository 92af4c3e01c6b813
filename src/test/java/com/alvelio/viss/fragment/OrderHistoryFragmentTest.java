/*
 * Opens the signed-in user's order list from the profile reached through the main screen's menu.
 * Its test checks order and titles, expanding a row and opening a product from the row's image.
 * The row helper scrolls a position into view and maps it to the right child.
 */
package com.alvelio.viss.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.product.ProductActivity;

import org.junit.Test;

import static com.alvelio.viss.product.ProductActivityTest.discover;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OrderHistoryFragmentTest extends AppTest {

	/** The signed-in user's profile from the main screen's menu, then its order list button. */
	public static ListView openOrderHistory() {
		discover().findViewById(R.id.login).performClick();
		// launchStarted builds the activity that the tap started.
		Activity profile = launchStarted(DetailActivity.class);
		profile.findViewById(R.id.ImageButtonGallery).performClick();
		Host.settle();
		return (ListView) profile.findViewById(android.R.id.list);
	}

	/** The list scrolled to the row at the position, as a swipe does; the row. */
	static View row(ListView list, int position) {
		list.setSelection(position);
		Host.settle();
		// Children are indexed from the first visible row, so the adapter position is shifted by
		// getFirstVisiblePosition.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void ordersAreListedAndARowExpandsAndItsImageOpensItsProduct() {
		logIn("mia@example.com", "miapass123");
		ListView orders = openOrderHistory();
		assertEquals(2, orders.getAdapter().getCount());
		assertEquals("newest first, by its first item", "Men's Leather Wallet", text(row(orders, 0), R.id.textViewTitle));
		View older = row(orders, 1);
		assertEquals("Classic Leather Watch", text(older, R.id.textViewTitle));
		assertEquals(View.GONE, older.findViewById(R.id.OrderDetail).getVisibility());

		// Clicking row 1 expands its detail. The row is fetched again after settling, because the
		// list may bind a different view to that position.
		orders.performItemClick(older, 1, 0);
		Host.settle();
		older = row(orders, 1);
		assertTrue(older.findViewById(R.id.OrderDetail).isShown());
		assertTrue(text(older, R.id.textViewDetail).startsWith("Mia Chen"));

		older.findViewById(R.id.imageViewProduct).performClick();
		ProductActivity product = launchStarted(ProductActivity.class);
		assertEquals("Classic Leather Watch", ((TextView) product.findViewById(R.id.textViewTitle)).getText().toString());
	}
}
