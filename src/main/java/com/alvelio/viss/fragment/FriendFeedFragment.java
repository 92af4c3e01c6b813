/*
 * Supplies the friend-activity list: its ActivityListAdapter pages friend activities 20 at a time,
 * logs each page request with its offset, and gets its context, list view and loader manager from
 * this fragment.
 */
package com.alvelio.viss.fragment;

import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.widget.ListView;

import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.helper.ActivityListAdapter;
import com.alvelio.viss.model.Activity;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.Util;

import java.util.HashMap;

public class FriendFeedFragment extends ActivityFragment {
    @Override
    String getTitle() {
        // Lowercases the resource string and passes the result to Util.capitalize.
        return Util.capitalize(getString(R.string.menu_button_friend_feed).toLowerCase());
    }

    @Override
    ActivityListAdapter getActivityListAdapter() {
        return new ActivityListAdapter() {
            @Override
            public boolean showFindFriendButton() {
                return true;
            }

            @Override
            public void requestActivities(int offset, int limit, RequestCallback callback) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("Offset", offset);
                // The event is logged before the request goes out, so it is recorded whatever the
                // request's outcome.
                Analytics.logEvent("Friend_Feed_Read", params, false);
                Activity.requestFriendsActivities(offset, limit, callback);
            }

            @Override
            public int getLoadLimit() {
                // The page size passed as limit.
                return 20;
            }

            @Override
            public Context getContext() {
                return FriendFeedFragment.this.getActivity();
            }

            @Override
            public ListView getListView() {
                return FriendFeedFragment.this.getListView();
            }

            @Override
            public LoaderManager getLoaderManager() {
                return FriendFeedFragment.this.getLoaderManager();
            }

            @Override
            public String getUserId() {
                // Reads the id from the current profile, so an account must exist when this is
                // called.
                return AccountManager.getInstance().getUserProfile().getId();
            }
        };

    }
}
