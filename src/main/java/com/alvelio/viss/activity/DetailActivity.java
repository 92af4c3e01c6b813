/*
 * Hosts detail screens in one fragment container, picked by the action of the intent that starts
 * or reaches the activity: a profile, the friend feed, a post from a cached feed or from JSON
 * text, or a tag's gallery. Each screen is a new fragment with its inputs in a Bundle, passed to
 * pushFragment, which drops it when the top fragment already shows the same content and otherwise
 * adds it or replaces the top, keeping the old one on the back stack. Profile buttons call back
 * here to push follow lists, the gallery, the diary or the order list.
 */
package com.alvelio.viss.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.VissApplication;
import com.alvelio.viss.feed.FeedActivity;
import com.alvelio.viss.fragment.FindFriendsFragment;
import com.alvelio.viss.fragment.FriendFeedFragment;
import com.alvelio.viss.fragment.OrderHistoryFragment;
import com.alvelio.viss.fragment.ProfileDiaryFragment;
import com.alvelio.viss.fragment.ProfileFollowFragment;
import com.alvelio.viss.fragment.ProfileFragment;
import com.alvelio.viss.fragment.ProfileGalleryFragment;
import com.alvelio.viss.model.Channel;
import com.alvelio.viss.model.Feed;
import com.alvelio.viss.model.User;
import com.alvelio.viss.post.PhotoActivity;
import com.alvelio.viss.post.PostFragment;
import com.alvelio.viss.util.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends BaseActivity implements
		ProfileFragment.ProfileFragmentAdapter {

	/**
	 * All four names equal "detail", the same as FRAGMENT_TRANSACTION_DETAIL, so every back stack
	 * entry pushed here carries that one name.
	 */
	private static final String FRAGMENT_TRANSACTION_PROFILE = "detail";
	private static final String FRAGMENT_TRANSACTION_POST = "detail";
	private static final String FRAGMENT_TRANSACTION_FRIEND_FEED = "detail";
	private static final String FRAGMENT_TRANSACTION_FIND_FRIENDS = "detail";
	public static final String ACTION_SHOW_PROFILE = "show_profile";
	public static final String ACTION_SHOW_FRIEND_FEED = "show_friend_feed";
	public static final String ACTION_SHOW_POST = "show_post";
	public static final String ACTION_SHOW_TAG_RESULT = "show_tag_result";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_FEED_KEY = "feed";
	public static final String EXTRA_POST = "post";
	public static final String EXTRA_TAG_ID = "tag_id";
	public static final String EXTRA_TAG_NAME = "tag_name";
	public static final String EXTRA_FEED_POSITION = "feed_position";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((VissApplication) getApplication()).addActivity(this);
		MyTabActivity.isreturn = false;
		findViewById(R.id.FeedMenu).setVisibility(View.GONE);
		// The three toolbar flags start off here and only the profile action turns them on.
		getMenuToolbarHelper().setIsProFile(false);
		getMenuToolbarHelper().setShowIcon(false);
		getMenuToolbarHelper().showModel(false);
		// A recreated activity gets its fragments back from saved state, so the intent is handled
		// only on a fresh create; handling it again would push a second copy.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			handleIntent(intent);
		}
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A new intent reaching the running activity pushes its screen above the current one
		// instead of starting over.
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {

		String action = intent.getAction();

		// A missing or unknown action leaves the screen as it is.
		if (DetailActivity.ACTION_SHOW_PROFILE.equals(action)) {
			getMenuToolbarHelper().setIsProFile(true);
			getMenuToolbarHelper().setShowIcon(true);
			getMenuToolbarHelper().showModel(true);
			String userId = intent.getStringExtra(DetailActivity.EXTRA_USER_ID);
			showProfile(userId);

		} else if (DetailActivity.ACTION_SHOW_FRIEND_FEED.equals(action)) {
			showFriendFeed();

		} else if (DetailActivity.ACTION_SHOW_POST.equals(action)) {

			// A feed key wins over a post: with both extras only the key and position are used,
			// and the position defaults to 0. With neither extra nothing is shown.
			if (intent.hasExtra(EXTRA_FEED_KEY)) {
				String key = intent.getStringExtra(EXTRA_FEED_KEY);
				int position = intent
						.getIntExtra(EXTRA_FEED_POSITION, 0);
				showPostFragment(key, position);

			} else if (intent.hasExtra(EXTRA_POST)) {
				JSONObject post = null;
				try {
					post = new JSONObject(
							intent.getStringExtra(DetailActivity.EXTRA_POST));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// A post extra that is not JSON shows nothing.
				if (post != null) {
					showPostFragment(post);
				}
			}

		} else if (DetailActivity.ACTION_SHOW_TAG_RESULT.equals(action)) {

			String tagId = intent.getStringExtra(DetailActivity.EXTRA_TAG_ID);
			String tagName = intent
					.getStringExtra(DetailActivity.EXTRA_TAG_NAME);
			showSearchTagResult(tagId, tagName);
		}
	}

	// Skips pushing a fragment that would show the same content as the one on top.
	private boolean shouldShowFragment(Fragment fragment) {
		// Only a top fragment of exactly the same class can block the push; same-class pairs other
		// than the three handled below are always pushed.
		boolean bshow = true;

		Fragment topFrag = getSupportFragmentManager().findFragmentById(
				R.id.Fragment);
		if (topFrag != null) {
			if (topFrag.getClass() == fragment.getClass()) {
				if (fragment instanceof ProfileFragment) {

					// Example: with user "42" on top, a new profile for "42" is not shown, while
					// one for "7" is.
					String userId = fragment.getArguments()
							.getString(EXTRA_USER_ID);
					String topUserId = topFrag.getArguments().getString(
							EXTRA_USER_ID);
					// Two profiles without a user id count as the same. userId.equals(null) is false,
					// so only one missing id counts as different.
					if ((userId == null && topUserId == null)
							|| (userId != null && userId.equals(topUserId)))
						bshow = false;

				} else if (fragment instanceof PostFragment) {

					Feed feed1 = ((PostFragment) fragment).getFeed();
					Feed feed2 = ((PostFragment) topFrag).getFeed();

					// The same Feed instance, or two one-post feeds with equal post ids, count as
					// the same post. A new fragment without a feed (its key was taken by the first
					// of two taps) has nothing to show.
					if (feed1 == null || feed1 == feed2
							|| (feed2 != null && feed1.length() == 1 && feed2.length() == 1 && feed1
									.getPost(0).getId()
									.equals(feed2.getPost(0).getId())))
						bshow = false;

				} else if (fragment instanceof FriendFeedFragment) {

					// A second friend feed is never stacked on top of the first.
					bshow = false;
				}

			}
		}

		return bshow;
	}

	protected void pushFragment(Fragment fragment, String id) {

		if (shouldShowFragment(fragment)) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			Fragment fg = getSupportFragmentManager().findFragmentById(
					R.id.Fragment);
			// The first fragment is added without a back stack entry, so the fragment manager has
			// nothing to pop when back is pressed there; each later one replaces the top and is
			// recorded under id, so back returns to the one it replaced.
			if (fg != null) {

				transaction.replace(R.id.Fragment, fragment);
				transaction.addToBackStack(id);
			} else {

				transaction.add(R.id.Fragment, fragment);
			}

			// commit throws IllegalStateException after the state has been saved, and a transaction
			// can be committed only once, so the change is then committed allowing state loss. It
			// can be lost if the activity is restored.
			if (getSupportFragmentManager().isStateSaved()) {
				transaction.commitAllowingStateLoss();
			} else {
				transaction.commit();
			}

		}
	}

	public void showPostFragment(String feedKey, int position) {
		PostFragment fragment = new PostFragment();
		Bundle bundle = new Bundle();
		// The feed is passed by key with a position inside it; shouldShowFragment later compares
		// the feeds the two fragments hold.
		bundle.putString("feed_key", feedKey);
		bundle.putInt("feed_position", position);
		fragment.setArguments(bundle);
		pushFragment(fragment, FRAGMENT_TRANSACTION_POST);
	}

	public void showPostFragment(JSONObject post) {
		PostFragment fragment = new PostFragment();
		Bundle bundle = new Bundle();
		// The whole post travels as JSON text under "feed", with position 0 since it is the only
		// post.
		bundle.putString("feed", post.toString());
		bundle.putInt("feed_position", 0);
		fragment.setArguments(bundle);
		pushFragment(fragment, FRAGMENT_TRANSACTION_POST);
	}

	public void showProfile(String userId) {
		ProfileFragment fragment = new ProfileFragment();
		fragment.setAdapter(this);
		Bundle bundle = new Bundle();
		// Without a user id the bundle has no EXTRA_USER_ID, which shouldShowFragment reads as
		// null; the adapter is set on the instance, not in the bundle.
		if (userId != null)
			bundle.putString(EXTRA_USER_ID, userId);
		fragment.setArguments(bundle);
		pushFragment(fragment, FRAGMENT_TRANSACTION_PROFILE);
	}

	private void showProfileFollowing(String userId) {
		Analytics.logEvent("Profile_Following_List");
		ProfileFollowFragment fragment = new ProfileFollowFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ProfileFollowFragment.EXTRA_USER_ID, userId);
		// The flag is false for the following list here and true for the follower list below.
		bundle.putBoolean(ProfileFollowFragment.EXTRA_FOLLOWER_OR_FOLLOWING,
				false);
		fragment.setArguments(bundle);
		pushFragment(fragment, FRAGMENT_TRANSACTION_PROFILE);
	}

	private void showProfileFollower(String userId) {
		Analytics.logEvent("Profile_Follower_List");
		ProfileFollowFragment fragment = new ProfileFollowFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ProfileFollowFragment.EXTRA_USER_ID, userId);
		bundle.putBoolean(ProfileFollowFragment.EXTRA_FOLLOWER_OR_FOLLOWING,
				true);
		fragment.setArguments(bundle);
		pushFragment(fragment, FRAGMENT_TRANSACTION_PROFILE);
	}

	private void showProfileGallery(String userId) {
		Analytics.logEvent("Profile_Closet_List");
		ProfileGalleryFragment fragment = new ProfileGalleryFragment();
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_USER_ID, userId);
		fragment.setArguments(bundle);
		pushFragment(fragment, FRAGMENT_TRANSACTION_PROFILE);
	}

	private void showDiary(String userId) {
		Analytics.logEvent("Profile_Diary_List");
		ProfileDiaryFragment fragment = new ProfileDiaryFragment();

		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_USER_ID, userId);
		fragment.setArguments(bundle);
		pushFragment(fragment, FRAGMENT_TRANSACTION_PROFILE);
	}

	public void showSearchTagResult(String tagId, String tagName) {
		// The gallery fragment also shows tag results, given a tag id and name instead of a user
		// id.
		ProfileGalleryFragment fragment = new ProfileGalleryFragment();
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_TAG_ID, tagId);
		bundle.putString(EXTRA_TAG_NAME, tagName);
		fragment.setArguments(bundle);
		pushFragment(fragment, FRAGMENT_TRANSACTION_PROFILE);

	}

	public void showPhotoActivity() {
		Intent i = new Intent(this, PhotoActivity.class);
		startActivity(i);
	}

	public void showFriendFeed() {

		FriendFeedFragment fragment = new FriendFeedFragment();

		pushFragment(fragment, FRAGMENT_TRANSACTION_FRIEND_FEED);
	}

	public void showFindFriends() {
		FindFriendsFragment fragment = new FindFriendsFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable("mode",
				FindFriendsFragment.Mode.Normal);
		fragment.setArguments(bundle);

		pushFragment(fragment, FRAGMENT_TRANSACTION_FIND_FRIENDS);
	}

	public void showFeedFragment(Runnable runnable) {

	      // FeedActivity is started and this activity finished before the runnable runs; finish
	      // only schedules the close, so the runnable still runs at once on this instance.
	      Intent i = new Intent(this, FeedActivity.class);
			startActivity(i);
			finish();
		if (runnable != null)
			runnable.run();
	}

	public void onFollowingButtonClick(String id) {
		showProfileFollowing(id);
	}

	public void onFollowerButtonClick(String id) {

		showProfileFollower(id);
	}

	public void onDiaryButtonClick(String id) {

		showDiary(id);
	}

	public void onOrderlistButtonClick(String id) {
		// The id is not passed on; the order list is pushed with no arguments.
		showOrderList();
	}

	private void showOrderList() {

		Analytics.logEvent("Profile_Order_List");
		OrderHistoryFragment fragment = new OrderHistoryFragment();

		pushFragment(fragment, FRAGMENT_TRANSACTION_PROFILE);
	}

	@Override
	protected void onDestroy() {
		// Undoes the addActivity call made in onCreate.
		super.onDestroy();
		((VissApplication) getApplication()).removeActivity(this);
	}

	public void onChannelChanged(Channel channel, User merchant) {

		// The feed opens as a new activity while this one stays in place.
		startActivity(RouteHelper.getFeedIntent(this, channel, merchant));
	}

}
