/*
 * Shows one user's activity diary by giving ActivityFragment an adapter that loads that user's
 * activities, 20 at a time, without a find-friend button. The user id comes from the fragment
 * arguments in onCreate.
 */
package com.alvelio.viss.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.widget.ListView;

import com.alvelio.viss.R;
import com.alvelio.viss.helper.ActivityListAdapter;
import com.alvelio.viss.model.Activity;

public class ProfileDiaryFragment extends ActivityFragment {
	public static final String EXTRA_USER_ID = "user_id";
	private static final int DIARY_LOAD_LIMIT = 20;
	private String userId;

	@Override
	String getTitle() {
		return getString(R.string.profile_button_diary);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// Without arguments userId stays null, and that null is passed on to each activity
			// request.
			userId = args.getString(EXTRA_USER_ID);
		}
	}

	@Override
	ActivityListAdapter getActivityListAdapter() {
		return new ActivityListAdapter() {

			@Override
			public Context getContext() {
				return ProfileDiaryFragment.this.getActivity();
			}

			@Override
			public boolean showFindFriendButton() {
				return false;
			}

			@Override
			public ListView getListView() {
				return ProfileDiaryFragment.this.getListView();
			}

			@Override
			public void requestActivities(int start, int size,
					RequestCallback callback) {
				// Start and size come from the caller, with size bounded by getLoadLimit; the
				// request is always made for the id read in onCreate.
				Activity.requestActivity(userId, start, size, callback);
			}

			@Override
			public LoaderManager getLoaderManager() {
				return ProfileDiaryFragment.this.getLoaderManager();
			}

			@Override
			public int getLoadLimit() {
				return DIARY_LOAD_LIMIT;
			}

			@Override
			public String getUserId() {
				return userId;
			}
		};
	}
}
