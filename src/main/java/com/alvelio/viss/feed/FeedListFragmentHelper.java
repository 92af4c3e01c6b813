/*
 * Callbacks through which FeedListFragment lets a helper drive its scope selector, attachment and
 * new-channel loads. onScopeItemSelected() receives a position into the title resource array.
 */
package com.alvelio.viss.feed;

import com.alvelio.viss.model.Channel;

public interface FeedListFragmentHelper {

	void onScopeChanged(FeedListFragment feedListFragment);

	void onLoadNewFeed(FeedListFragment feedListFragment, Channel item);

	void onAttached(FeedListFragment feedListFragment);

	boolean onScopeItemSelected(FeedListFragment feedListFragment, int pos);

	Integer[] getScopeTitleResourceArray();

}
