/*
 * Covers the Magazine tab: paging of articles in a RecyclerView, switching sections from a tab
 * strip, sharing, and opening an article in place. It also checks recovery from a failed load and
 * that each tab keeps its state across tab switches. launchMain puts instrumentation in touch mode
 * before starting the app. tap clicks a main-screen button and returns the tab's activity, and
 * pressBack sends a full down and up key pair to the decor view. Each helper that triggers work
 * ends with Host.settle, so results are in place when it returns.
 */
package com.alvelio.viss.activity;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.adapter.HeaderRecyclerViewAdapter;
import com.alvelio.viss.feed.FeedActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.etsy.android.grid.StaggeredGridView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MagazineActivityTest extends AppTest {

	/** The main screen as the launcher starts it; a phone is in touch mode once the user taps. */
	static Activity launchMain() {
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		return startApp();
	}

	/** Taps a button of the main screen and gives back the activity of the tab it shows. */
	static Activity tap(Activity screen, int button) {
		screen.findViewById(button).performClick();
		Host.settle();
		// The activity returned is whatever the tab host now shows, so revisiting a tab can hand
		// back the same instance.
		return Host.currentTab(screen);
	}

	/** The back key as the phone hands it to the main screen's window. */
	static void pressBack(Activity screen) {
		View window = screen.getWindow().getDecorView();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both ACTION_DOWN and ACTION_UP are sent, as a real key press does, so handlers acting on
		// either one see it.
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.settle();
	}

	static RecyclerView articles(Activity magazine) {
		return (RecyclerView) magazine.findViewById(R.id.magazine_listView);
	}

	static int articleCount(Activity magazine) {
		return ((HeaderRecyclerViewAdapter) articles(magazine).getAdapter()).getBasicItemCount();
	}

	static void scrollToEnd(RecyclerView list) {
		// The small scroll up before the large scroll down means each call moves the list, even
		// when it already sits at the bottom from an earlier call.
		list.scrollBy(0, -200);
		list.scrollBy(0, 100000);
		Host.settle();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void articlesLoadPageByPageAndASectionTapReloadsThatSection() throws Exception {
		Activity magazine = tap(launchMain(), R.id.magazine);
		assertTrue(magazine instanceof MagazineActivity);
		RecyclerView strip = (RecyclerView) magazine.findViewById(R.id.magazine_tab_recyclerview);
		// Seven section tabs, of which the first, Recent, is selected on open.
		assertEquals(7, strip.getAdapter().getItemCount());
		assertEquals("Recent", text(strip.getChildAt(0), R.id.magazine_tab));
		assertTrue(strip.getChildAt(0).isSelected());

		// The first page holds 9 articles; scrolling to the end appends a second page, giving 16.
		assertEquals(9, articleCount(magazine));
		assertEquals("Caring for leather goods", text(articles(magazine).getChildAt(0), R.id.magazine_title));
		scrollToEnd(articles(magazine));
		assertEquals(16, articleCount(magazine));
		// the second page came back short: no third request, the footer is hidden
		scrollToEnd(articles(magazine));
		assertEquals(16, articleCount(magazine));
		RecyclerView list = articles(magazine);
		// The last laid-out child is the footer, which is GONE once no further page will be asked
		// for.
		assertEquals(View.GONE, list.getChildAt(list.getChildCount() - 1).getVisibility());

		// Tapping the third section selects it alone and replaces the list with that section's 4
		// articles.
		strip.getChildAt(2).performClick();
		Host.settle();
		assertTrue(strip.getChildAt(2).isSelected());
		assertFalse(strip.getChildAt(0).isSelected());
		assertEquals(4, articleCount(magazine));
		View first = articles(magazine).getChildAt(0);
		assertEquals("Street style notes from the harbour", text(first, R.id.magazine_title));
		assertEquals("Ivy Tan", text(first, R.id.author_name));
		assertEquals("2024-05-04", text(first, R.id.create_date));
	}

	@Test
	public void anArticleOpensAndBackReturnsToTheListAndShareSendsTheChooser() throws Exception {
		Activity screen = launchMain();
		Activity magazine = tap(screen, R.id.magazine);
		View first = articles(magazine).getChildAt(0);

		// Share starts a chooser wrapping an ACTION_SEND whose text is the title, a space and the
		// article link.
		first.findViewById(R.id.imageButtonShare).performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Caring for leather goods http://blog.example/magazine/5f1f00000000000000000016",
				send.getStringExtra(Intent.EXTRA_TEXT));

		// Opening an article swaps the list out of the activity for the detail layout, so looking
		// up the list view returns null.
		first.performClick();
		Host.settle();
		assertNull(magazine.findViewById(R.id.magazine_listView));
		assertEquals("Caring for leather goods", text(magazine.getWindow().getDecorView(), R.id.magazine_detail_title));
		assertEquals("Ivy Tan", text(magazine.getWindow().getDecorView(), R.id.magazine_detail_author));
		assertEquals("2024-05-16", text(magazine.getWindow().getDecorView(), R.id.magazine_detail_date));
		assertTrue(text(magazine.getWindow().getDecorView(), R.id.magazine_detail_content).contains("Caring for leather goods"));

		// Back from the main window closes the detail inside the magazine tab: neither activity
		// finishes and the list returns with its first page of 9.
		pressBack(screen);
		assertFalse(screen.isFinishing());
		assertFalse(magazine.isFinishing());
		assertNull(magazine.findViewById(R.id.magazine_detail_title));
		assertEquals(9, articleCount(magazine));
	}

	@Test
	public void aFailedLoadShowsTheErrorDialogAndTheNextScrollRetriesThatPage() throws Exception {
		Activity magazine = tap(launchMain(), R.id.magazine);
		assertEquals(9, articleCount(magazine));

		String proxyPort = System.getProperty("http.proxyPort");
		// Binding port 0 and closing it at once yields a port with nothing listening; pointing the
		// HTTP proxy there makes the next requests fail to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		AlertDialog dialog;
		try {
			scrollToEnd(articles(magazine));
			dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(dialog);
			assertTrue(dialog.isShowing());
			// A failed later page keeps the 9 articles and shows a dialog titled no_item_found,
			// which the positive button dismisses.
			assertEquals(magazine.getString(R.string.no_item_found), shadowOf(dialog).getTitle().toString());
			assertEquals(9, articleCount(magazine));
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.settle();
			assertFalse(dialog.isShowing());

			// a section that fails on its first page shows the empty view, no dialog
			RecyclerView strip = (RecyclerView) magazine.findViewById(R.id.magazine_tab_recyclerview);
			strip.getChildAt(3).performClick();
			Host.settle();
			// assertSame proves no new dialog was created for the first-page failure.
			assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(View.VISIBLE, magazine.findViewById(R.id.empty_view).getVisibility());
			assertEquals(View.GONE, articles(magazine).getVisibility());
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
		((RecyclerView) magazine.findViewById(R.id.magazine_tab_recyclerview)).getChildAt(0).performClick();
		Host.settle();
		assertEquals(View.GONE, magazine.findViewById(R.id.empty_view).getVisibility());
		assertEquals(9, articleCount(magazine));
		scrollToEnd(articles(magazine));
		assertEquals(16, articleCount(magazine));
	}

	@Test
	public void switchingTabsKeepsEachTabsState() throws Exception {
		Activity screen = launchMain();
		Activity magazine = tap(screen, R.id.magazine);
		scrollToEnd(articles(magazine));
		assertEquals(16, articleCount(magazine));
		Activity channel = tap(screen, R.id.channel);
		ListView rows = (ListView) channel.findViewById(R.id.listViewChannel);
		rows.performItemClick(rows.getChildAt(2), 2, 0);
		Host.settle();
		StaggeredGridView feed = (StaggeredGridView) channel.findViewById(R.id.grid_view);
		assertNotNull(feed);

		assertTrue(tap(screen, R.id.discover) instanceof FeedActivity);
		assertSame(magazine, tap(screen, R.id.magazine));
		assertEquals(16, articleCount(magazine));
		assertSame(channel, tap(screen, R.id.channel));
		assertSame(feed, channel.findViewById(R.id.grid_view));
	}
}
