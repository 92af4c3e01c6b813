/*
 * Tests the search screen opened as a post's keyword link opens it. A query lists users before
 * tags, is kept as a recent suggestion, lets a row follow a user, and opens profile and tag
 * screens. A query with no match clears the old rows. An empty query lists nothing, saves no
 * suggestion and leaves the screen open.
 */
package com.alvelio.viss;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.activity.VissTabActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.util.ServiceRequest;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchActivityTest extends AppTest {

	/** Opens the search screen from the main screen, as a keyword link of a post does. */
	static SearchActivity search(String query) {
		VissTabActivity screen = startApp();
		RouteHelper.getInstance().showSearch(Host.currentTab(screen), query);
		SearchActivity search = launchStarted(SearchActivity.class);
		Host.settle();
		return search;
	}

	/** The recent queries that the search box would suggest for the typed text. */
	static String suggestions(String typed) {
		// Queries the provider's suggestion path with the typed text as the only selection
		// argument. Each row's first-line text is joined with a trailing ';', so one match "ar"
		// reads "ar;" and no match reads "".
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/search_suggest_query"), null, " ?",
				new String[] {typed}, null);
		StringBuilder found = new StringBuilder();
		while (cursor.moveToNext()) {
			found.append(cursor.getString(cursor.getColumnIndex("suggest_text_1"))).append(';');
		}
		cursor.close();
		return found.toString();
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String name(ListView list, int row) {
		// Finds a row by its on-screen child index, so it works only for rows already laid out.
		return ((TextView) list.getChildAt(row).findViewById(R.id.textViewName)).getText().toString();
	}

	@Test
	public void searchListsUsersAndTagsKeepsTheQueryFollowsAndOpensResults() throws Exception {
		logIn("noa@example.com", "noapass123");
		SearchActivity search = search("ar");
		ListView list = (ListView) search.findViewById(R.id.ListViewSearch);
		// Rows 0 and 1 are users and rows 2 and 3 are tags, as the clicks below confirm by opening
		// a profile and a tag.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Leo Park", name(list, 0));
		assertEquals("Fay Farmer", name(list, 1));
		assertEquals("Silk Scarf", name(list, 2));
		assertEquals("Harbour Front", name(list, 3));
		// the query was kept (on a worker thread) as a suggestion
		ReflectionHelpers.callInstanceMethod(new SearchRecentSuggestions(search, SuggestionProvider.AUTHORITY,
				SuggestionProvider.MODE), "waitForSave");
		assertEquals("ar;", suggestions("a"));

		// Noa follows Leo already; the row of Fay follows her
		list.getChildAt(1).findViewById(R.id.textview_follow).performClick();
		boolean following = false;
		// The follow request runs in the background, so up to twenty settle rounds poll the
		// server's search for that user until its first result reports is_following.
		for (int i = 0; i < 20 && !following; i++) {
			Host.settle();
			JSONArray found = ServiceRequest.search("fay");
			following = found.getJSONObject(0).getBoolean("is_following");
		}
		assertTrue(following);

		list.getChildAt(0).performClick();
		// Intents come out in start order, so each click is read right after it.
		Intent profile = nextStarted();
		assertEquals(DetailActivity.ACTION_SHOW_PROFILE, profile.getAction());
		assertEquals("5f1a00000000000000000002", profile.getStringExtra(DetailActivity.EXTRA_USER_ID));
		list.getChildAt(2).performClick();
		Intent tag = nextStarted();
		assertEquals(DetailActivity.ACTION_SHOW_TAG_RESULT, tag.getAction());
		assertEquals("5f1d00000000000000000006", tag.getStringExtra(DetailActivity.EXTRA_TAG_ID));
		assertEquals("Silk Scarf", tag.getStringExtra(DetailActivity.EXTRA_TAG_NAME));

		// a search that finds nothing leaves no row of the last one
		search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzzz"));
		Host.settle();
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void emptySearchAsksNothingAndKeepsNoQuery() throws Exception {
		SearchActivity search = search("");
		ListView list = (ListView) search.findViewById(R.id.ListViewSearch);
		// Nothing is fetched for an empty query, and it is not saved, so even the empty prefix
		// finds no suggestion.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("", suggestions(""));
		assertFalse(search.isFinishing());
	}
}
