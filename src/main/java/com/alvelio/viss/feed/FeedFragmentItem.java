/*
 * Lets a feed fragment be told to refresh its feed or to load one for a Channel.
 */
package com.alvelio.viss.feed;

import com.alvelio.viss.model.Channel;

public interface FeedFragmentItem {

	void onFeedRefresh();

	void loadNewFeed(Channel item);

}
