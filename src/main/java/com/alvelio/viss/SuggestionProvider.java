/*
 * Backs the search box's recent-query suggestions, storing each submitted query string; AUTHORITY
 * must match the provider's declared authority.
 */
package com.alvelio.viss;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.alvelio.viss.SuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
