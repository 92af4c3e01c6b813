/*
 * Serves the merchant feed's two scopes, looks and products, by mapping between the title spinner
 * page and the look-or-product flag of a MerchantFeedLoadCommand.
 */
package com.alvelio.viss.feed;

import com.alvelio.viss.R;
import com.alvelio.viss.model.Channel;
import com.alvelio.viss.model.Feed;

public class MerchantFeedListFragmentHelper implements FeedListFragmentHelper {

	private static final Integer[] TITLES = { R.string.looks, R.string.products };

	@Override
	public void onScopeChanged(FeedListFragment feedListFragment) {
		// The exact class is compared, so a subclass of MerchantFeedLoadCommand is left alone.
		// Page 0 is looks and page 1 is products, matching TITLES.
		if (feedListFragment.currentCommand.getClass() == Feed.MerchantFeedLoadCommand.class) {
			feedListFragment.setTitleSpinnerPage(((Feed.MerchantFeedLoadCommand) feedListFragment.currentCommand).isLookOrProduct() ? 0 : 1);
		}
	}

	@Override
	public void onLoadNewFeed(FeedListFragment feedListFragment, Channel item) {

	}

	@Override
	public void onAttached(FeedListFragment feedListFragment) {

	}

	@Override
	public boolean onScopeItemSelected(FeedListFragment feedListFragment, int pos) {
		// pos indexes TITLES: 0 sets the look flag and 1 clears it. The fragment is then told of
		// the command and reloads, whatever the command's type.
		if (feedListFragment.currentCommand.getClass() == Feed.MerchantFeedLoadCommand.class) {
			((Feed.MerchantFeedLoadCommand) feedListFragment.currentCommand).setLookOrProduct(TITLES[pos] == R.string.looks);
		}
		feedListFragment.onCommandChanged(feedListFragment.currentCommand);
		feedListFragment.reloadFeed();
		return true;
	}

	@Override
	public Integer[] getScopeTitleResourceArray() {
		return TITLES;
	}
}
