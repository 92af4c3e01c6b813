/*
 * Feed-list helper with no scope titles that returns true for any scope selection and ignores
 * attach and scope changes; only loading a new feed hands its channel to the fragment.
 */
package com.alvelio.viss.feed;

import com.alvelio.viss.model.Channel;

public class ChannelFeedListFragmentHelper implements FeedListFragmentHelper{

	@Override
	public Integer[] getScopeTitleResourceArray() {
		return null;
	}

	@Override
	public void onAttached(FeedListFragment fragment) {
		
	}
	
	@Override
	public boolean onScopeItemSelected(FeedListFragment fragment,
			int pos) {
		return true;
	}

	@Override
	public void onScopeChanged(FeedListFragment feedListFragment) {
		
	}

	@Override
	public void onLoadNewFeed(FeedListFragment fragment, Channel channel) {
		// A null channel is skipped, so setChannel is not called.
		if(channel != null){
			fragment.setChannel(channel);
		}
	}
	
}
