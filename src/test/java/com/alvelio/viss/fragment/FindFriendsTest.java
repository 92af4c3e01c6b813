/*
 * Tests the find-friends screen through the Screens helpers start, open, launch, next, text and
 * find. The first test goes through suggestion, choice and follow on Done. The second checks that
 * back is still ignored after an after-survey screen is recreated.
 */
package com.alvelio.viss.fragment;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.activity.FindFriendActivity;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.post.Screens;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FindFriendsTest extends Screens {

	@Test
	public void suggestedUsersShowOnceAndTheChosenOnesAreFollowedOnDone() throws Exception {
		Activity main = start("noa@example.com", "noapass123");
		RouteHelper.getInstance().showFindFriend(main);
		FindFriendActivity screen = open(FindFriendActivity.class, next()).get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// the loading row is bound again (as a new layout does) before the suggestions arrive
		list.getAdapter().getView(0, null, list);
		Host.settle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Fay Farmer", text(list.getChildAt(0), R.id.textViewName));
		assertEquals("Mode Atelier", text(list.getChildAt(1), R.id.textViewName));
		assertEquals("Following", text(list.getChildAt(0), R.id.textview_follow));

		// The second suggestion is deselected, so only the first is followed when Done is tapped.
		find(list.getChildAt(1), R.id.textview_follow).performClick();
		assertEquals("Follow", text(list.getChildAt(1), R.id.textview_follow));
		screen.findViewById(R.id.imageButtonDone).performClick();
		Host.settle();
		assertTrue(screen.isFinishing());

		// On reopening, only the deselected suggestion is offered, because the other one is now
		// followed.
		RouteHelper.getInstance().showFindFriend(main);
		list = (ListView) launch(FindFriendActivity.class, next()).get().findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Mode Atelier", text(list.getChildAt(0), R.id.textViewName));
	}

	@Test
	public void afterTheSurveyBackStaysBlockedOnceTheScreenIsRecreated() throws Exception {
		logIn("noa@example.com", "noapass123");
		Intent afterSurvey = new Intent(RuntimeEnvironment.getApplication(), FindFriendActivity.class)
				.putExtra(FindFriendActivity.EXTRA_MODE, FindFriendsFragment.Mode.AfterSurvey);
		ActivityController<FindFriendActivity> screen = launch(FindFriendActivity.class, afterSurvey);
		screen.recreate();
		Host.settle();
		screen.get().onBackPressed();
		// Back is ignored, so the activity is not finishing.
		assertFalse(screen.get().isFinishing());
	}
}
