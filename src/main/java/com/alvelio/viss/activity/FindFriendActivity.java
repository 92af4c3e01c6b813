/*
 * Shows a find-friends screen in a container view built in code, handing the fragment the mode
 * extra from the intent; in AfterSurvey mode the back key does nothing.
 */
package com.alvelio.viss.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.alvelio.viss.fragment.FindFriendsFragment;

public class FindFriendActivity extends FragmentActivity {

	private FindFriendsFragment.Mode mode = FindFriendsFragment.Mode.Normal;
	private static final int ID_CONTAINER = 1;
	public static final String EXTRA_MODE = "mode";

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		MyTabActivity.isreturn = false;
		FrameLayout container = new FrameLayout(this);
		// The container id is fixed, so after recreation the restored fragment finds the same view
		// id to go back into.
		container.setId(ID_CONTAINER);
		setContentView(container);

		// mode is read from the intent on every create, so a recreated screen keeps it. A missing
		// extra gives null, which does not block back.
		mode = (FindFriendsFragment.Mode) getIntent()
				.getSerializableExtra(EXTRA_MODE);
		// Added only on a fresh create; after recreation the fragment manager restores the one
		// already added.
		if (savedInstance == null) {

			FindFriendsFragment fragment = new FindFriendsFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable(EXTRA_MODE, getIntent()
					.getSerializableExtra(EXTRA_MODE));
			fragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction()
					.add(ID_CONTAINER, fragment).commit();
		}
	}

	public void onBackPressed() {
		// Any mode other than AfterSurvey, including null, keeps the default back behaviour.
		if (mode != FindFriendsFragment.Mode.AfterSurvey) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}


	protected void onStop() {
		super.onStop();
	};
}
