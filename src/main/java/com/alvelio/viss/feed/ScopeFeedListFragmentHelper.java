/*
 * Links a feed screen's title spinner to three fixed feed scopes. TITLES and SCOPES must stay in
 * the same order, because a spinner page index picks an entry from both. On attach, the helper
 * shows the fragment's current page, or the index of the default scope when no page is set. When
 * the scope changes, the spinner is moved to match the command's scope. Choosing a scope reloads
 * the feed, but choosing "following" needs an account.
 */
package com.alvelio.viss.feed;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.model.Channel;
import com.alvelio.viss.model.Feed;

/**
 * Works with a feed with one or more feed scopes
 */
public class ScopeFeedListFragmentHelper implements FeedListFragmentHelper {

    public static final Integer[] TITLES = {
            R.string.feed_title_everyone, R.string.feed_title_following, R.string.feed_title_shop
    };

    public static final String[] SCOPES = { "all", "following", "shop" };

    /**
     * This must match an entry of SCOPES, ignoring case, or onAttached throws.
     */
    public String DEFAULT_SCOPE = SCOPES[0];

    @Override
    public void onLoadNewFeed(FeedListFragment fragment, Channel channel) {
        //Do nothing for now
    }

    @Override
    public void onScopeChanged(FeedListFragment fragment) {
        // The exact class is compared, so subclasses of ScopeFeedLoadCommand are ignored. A scope
        // found in no entry leaves the spinner as it was.
        if(fragment.currentCommand.getClass() == Feed.ScopeFeedLoadCommand.class) {
            Feed.ScopeFeedLoadCommand command = (Feed.ScopeFeedLoadCommand) fragment.currentCommand;
            String cmdScope = command.getScope();

            for(int i = 0 ; i < SCOPES.length; i++){
                if(cmdScope.equals(SCOPES[i])) {
                    fragment.setTitleSpinnerPage(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onAttached(FeedListFragment fragment) {
        int page = fragment.getCurrentPage();

        // A page of -1 means none is chosen yet, so the default scope's index is used instead.
        if(page == -1) {
            for (int i = 0; i < SCOPES.length; i++) {
                if (SCOPES[i].equalsIgnoreCase(DEFAULT_SCOPE)) {
                    page = i;
                    break;
                }
            }

            if(page == -1)
                throw new RuntimeException("Default scope was not set");
        }

        fragment.setTitleSpinnerPage(page);
        fragment.setScope(SCOPES[page]);
    }

    @Override
    public Integer[] getScopeTitleResourceArray() {
        return TITLES;
    }

    @Override
    public boolean onScopeItemSelected(FeedListFragment fragment, int position) {
        // Without an account, the login screen is shown and false is returned, leaving the scope
        // and the feed unchanged.
        if(position == 1 && !AccountManager.getInstance().hasAccount()) { //following
            RouteHelper.getInstance().showLogin(fragment.getActivity());
            return false;
        }

        fragment.setScope(SCOPES[position]);
        fragment.reloadFeed();
        return true;
    }
}
