/*
 * Shows one user's profile as a header row above a grid of that user's posts, and lets the
 * signed-in owner change the profile picture, cover and homepage link. The profile arrives as a
 * JSONObject through requestProfile and ProfileUserCallback, is kept in the user field across
 * recreation by onSaveInstanceState, and is drawn by onProfileLoaded or onActivityCreated,
 * whichever runs once both the data and the views exist. Header views are inflated in onCreateView
 * but wired in onActivityCreated, and ProfileListAdapter serves that inflated view as list row 0.
 * A photo pick goes from PhotoActivity through onActivityResult, a path lookup and an upload task,
 * whose answer updates the views and the account profile. Ownership is judged by comparing userId
 * with the signed-in account's id, and an account observer redraws the screen when an account is
 * created.
 */
package com.alvelio.viss.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.SettingActivity;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.bitmap.ImageUtil;
import com.alvelio.viss.commons.bitmap.SimpleImageDownloader;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.feed.FeedBaseAdapter;
import com.alvelio.viss.feed.PostFeedBaseAdapter;
import com.alvelio.viss.model.Feed;
import com.alvelio.viss.model.User;
import com.alvelio.viss.post.PhotoActivity;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.ServiceRequest;
import com.alvelio.viss.util.Util;
import com.alvelio.viss.widget.CircleImageView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends ListFragment implements View.OnClickListener {
	/**
	 * Argument key for the id of the profile to show; with no arguments or a null value, onCreate
	 * falls back to the signed-in user's id.
	 */
	public static final String EXTRA_USER_ID = "user_id";
	/**
	 * Request codes for startActivityForResult, so onActivityResult can tell a cover pick from a
	 * profile-picture pick.
	 */
	private static final int REQUEST_ADD_COVER = 1;
	private static final int REQUEST_CHANGE_PROFILE = 2;
	/**
	 * Set once in onCreate and used for the profile and post requests, the ownership test,
	 * analytics and the saved-feed key.
	 */
	private String userId;
	/**
	 * Inflated without a parent in onCreateView and returned by ProfileListAdapter as row 0; set
	 * to null in onDestroyView.
	 */
	private View profileView;

	// Profile
	private CircleImageView profileIv;
	private ImageButton changeProfileIb;

	private ImageView coverIv;
	private ImageButton addCoverIb;
	private ImageButton changeCoverIb;

	// Profile info
	private TextView nameTv;
	private TextView badgeTv;
	private TextView locationTv;
	private TextView followingCntTv;
	private TextView followerCntTv;
	private View followerContainerFl;
	private View followingContainerFl;
	private ImageButton followIb;
	private TextView followTv;
	private TextView followingTv;

	// Optional personal info
	private ImageButton orderListIb;
	private ImageButton diaryIb;
	private ImageButton settingIb;
	private View homepageContainer;
	private ImageButton homepageIconIb;
	private TextView homepageTv;

	/**
	 * Null until the first server answer or a restored saved state; updateProfileRelatedViews and
	 * loadProfileImages read it without a null check, so they are only called once it is set.
	 */
	private JSONObject user;
	/**
	 * Built once in onActivityCreated and kept when the view is destroyed, so loaded posts survive
	 * the back stack until onDestroy releases it.
	 */
	ProfileListAdapter listAdapter;
	/**
	 * Shared spinner for profile loading, uploads and image lookups; created in onCreate because
	 * it needs the activity, dismissed and set to null in onDestroy.
	 */
	private ProgressDialog progress;
	/**
	 * Held so that starting a new upload cancels one still running; coverTask is also cancelled in
	 * onDestroy.
	 */
	private UploadProfileAsyncTask uploadProfileTask;
	private UploadCoverAsyncTask coverTask;
	/**
	 * Holds Target_User_Id, filled in onCreate and sent with the profile-read and follow events.
	 */
	private HashMap<String, String> analyticsParams = new HashMap<String, String>();

	/**
	 * Added to AccountManager in onCreate and removed in onDestroy, so account changes stop
	 * reaching this fragment once it is destroyed.
	 */
	private AccountManager.AccountStateObserver observer;
	private User.UserCallback userCallback = new ProfileUserCallback();

	/**
	 * Navigation a host registers through setAdapter; every click that uses it checks for null, so
	 * with no host those buttons do nothing.
	 */
	public interface ProfileFragmentAdapter {
		void onFollowerButtonClick(String userId);

		void onFollowingButtonClick(String userId);

		void onOrderlistButtonClick(String userId);

		void onDiaryButtonClick(String userId);
	}

	private ProfileFragmentAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arg = getArguments();
		if (arg != null) {
			userId = arg.getString(EXTRA_USER_ID);
		}
		// No id in the arguments means the shown profile is the signed-in user's own.
		if (userId == null) {
			userId = AccountManager.getInstance().getUserProfile().getId();
		}
		analyticsParams.put("Target_User_Id", userId);
		Analytics.logEvent("Profile_Read", analyticsParams, false);

		// Removal only dismisses a showing spinner; creation both reapplies the owner-only
		// controls and refetches, since the follow state and owner controls depend on who is
		// signed in.
		observer = new AccountManager.AccountStateObserver() {
			@Override
			public void onAccountStateChange(JSONObject oldUser) {
				switch (AccountManager.getInstance().getState()) {
				case AccountStateRemoved:
					if (progress.isShowing()) {
						progress.dismiss();
					}
					break;
				case AccountStateCreated:
					// Without a view (on the back stack) onActivityCreated does this later.
					if (getView() != null) {
						updateAccountSpecificViews();
					}
					requestProfile();
					break;
				default:
					break;
				}
			}
		};
		AccountManager.getInstance().addObserver(observer);
		progress = new ProgressDialog(getActivity());
		progress.setMessage(getString(R.string.loading_message));
		progress.setCanceledOnTouchOutside(false);
		// A fresh start with no profile fetches it. Otherwise the JSON string saved in
		// onSaveInstanceState is parsed back, and a saved state that holds no profile (saved before
		// the first answer) fetches it too.
		if (savedInstanceState == null && user == null) {
			requestProfile();
		} else {
			if (savedInstanceState != null && savedInstanceState.containsKey("user")) {
				try {
					// A malformed saved string leaves user null, which the check below turns into
					// a fresh request.
					user = new JSONObject(savedInstanceState.getString("user"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (user == null) {
				requestProfile();
			}
		}

	}

	/**
	 * Flips the follow state at once in the UI and sends the request on a plain thread whose
	 * result is not read, so the shown state stays whatever the server answers. Example: a
	 * selected button (following) gives follow false, shows the Follow label again and sends an
	 * unfollow.
	 */
	private void onFollowButtonClicked() {
		final boolean follow = !followIb.isSelected();
		followIb.setSelected(follow);
		followTv.setVisibility(follow ? View.GONE : View.VISIBLE);
		followingTv.setVisibility(follow ? View.VISIBLE : View.GONE);
		new Thread() {
			@Override
			public void run() {
				ServiceRequest.followUser(userId, follow);
			}
		}.start();
		Analytics.logEvent("Profile_User_" + (follow ? "Follow" : "Unfollow"), analyticsParams, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		profileView = inflater.inflate(R.layout.profile_view, null);
		profileIv = (CircleImageView) profileView.findViewById(R.id.imageViewProfile);
		changeProfileIb = (ImageButton) profileView.findViewById(R.id.imageButtonChangeProfile);
		coverIv = (ImageView) profileView.findViewById(R.id.imageViewCover);
		addCoverIb = (ImageButton) profileView.findViewById(R.id.imageButtonAddCover);
		changeCoverIb = (ImageButton) profileView.findViewById(R.id.imageButtonChangeCover);
		nameTv = (TextView) profileView.findViewById(R.id.textViewName);
		badgeTv = (TextView) profileView.findViewById(R.id.textViewBadge);
		locationTv = (TextView) profileView.findViewById(R.id.textViewLocation);
		followingCntTv = (TextView) profileView.findViewById(R.id.TextViewFollowingCount);
		followerCntTv = (TextView) profileView.findViewById(R.id.TextViewFollowerCount);
		followerContainerFl = profileView.findViewById(R.id.FollowerContainer);
		followingContainerFl = profileView.findViewById(R.id.FollowingContainer);
		followIb = (ImageButton) profileView.findViewById(R.id.imageButtonFollow);
		followTv = (TextView) profileView.findViewById(R.id.textViewFollow);
		followingTv = (TextView) profileView.findViewById(R.id.TextViewFollowing);
		orderListIb = (ImageButton) profileView.findViewById(R.id.ImageButtonGallery);
		diaryIb = (ImageButton) profileView.findViewById(R.id.ImageButtonDiary);
		settingIb = (ImageButton) profileView.findViewById(R.id.ImageButtonSetting);
		homepageContainer = profileView.findViewById(R.id.HomepageContainer);
		homepageIconIb = (ImageButton) profileView.findViewById(R.id.ImageButtonHomepageIcon);
		homepageTv = (TextView) profileView.findViewById(R.id.TextViewHomepage);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		if (v == changeProfileIb) {
			Intent intent = new Intent(getActivity(), PhotoActivity.class);
			intent.putExtra("no_tag", true);
			startActivityForResult(intent, REQUEST_CHANGE_PROFILE);
		} else if (v == coverIv || v == changeCoverIb || v == addCoverIb) {
			Intent intent = new Intent(getActivity(), PhotoActivity.class);
			intent.putExtra("no_tag", true);
			startActivityForResult(intent, REQUEST_ADD_COVER);
		} else if (v == followIb) {
			onFollowButtonClicked();
		} else if (v == diaryIb) {
			if (adapter != null) {
				adapter.onDiaryButtonClick(userId);
			}
		} else if (v == settingIb) {
			Intent intent = new Intent(getActivity(), SettingActivity.class);
			startActivity(intent);
		} else if (v == homepageContainer) {
			JSONArray links = user.optJSONArray("personal_links");
			if (links != null && links.length() != 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + links.optString(0)));
				startActivity(intent);
				Analytics.logEvent("Profile_Homepage_View");
			} else {
				showEditHomepage();
			}
		} else if (v == homepageIconIb) {
			showEditHomepage();
		} else if (v == followingContainerFl) {
			if (adapter != null) {
				adapter.onFollowingButtonClick(userId);
			}
		} else if (v == followerContainerFl) {
			if (adapter != null) {
				adapter.onFollowerButtonClick(userId);
			}
		} else if (v == orderListIb) {
			if (adapter != null) {
				adapter.onOrderlistButtonClick(userId);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		listAdapter.onStart();
	}

	@Override
	public void onDestroyView() {
		listAdapter.onDestroyView();
		getListView().setOnItemClickListener(null);
		getListView().setAdapter(null);
		super.onDestroyView();
		profileView = null;
		profileIv.setImageDrawable(null);
		profileIv.setOnClickListener(null);
		profileIv = null;

		coverIv.setImageDrawable(null);
		coverIv = null;

		addCoverIb.setImageDrawable(null);
		addCoverIb.setOnClickListener(null);
		addCoverIb = null;
		changeCoverIb.setImageDrawable(null);
		changeCoverIb.setOnClickListener(null);
		changeCoverIb = null;

		// Profile info
		nameTv = null;
		badgeTv.setCompoundDrawables(null, null, null, null);
		badgeTv = null;
		locationTv = null;
		followingCntTv = null;
		followerCntTv = null;
		followerContainerFl.setOnClickListener(null);
		followerContainerFl = null;
		followingContainerFl.setOnClickListener(null);
		followingContainerFl = null;
		followIb.setOnClickListener(null);
		followIb.setImageDrawable(null);
		followIb = null;
		followTv = null;
		followingTv = null;

		// Optional personal info
		orderListIb.setOnClickListener(null);
		orderListIb.setImageDrawable(null);
		orderListIb = null;
		diaryIb.setOnClickListener(null);
		diaryIb.setImageDrawable(null);
		diaryIb = null;
		settingIb.setOnClickListener(null);
		settingIb.setImageDrawable(null);
		settingIb = null;
		homepageContainer.setOnClickListener(null);
		homepageContainer = null;
		homepageIconIb.setOnClickListener(null);
		homepageIconIb.setImageDrawable(null);
		homepageIconIb = null;
		homepageTv = null;
	}

	/**
	 * Opens a dialog prefilled with the first stored link; the submit button and the keyboard's
	 * Done action both dismiss it and pass the text to updateHomepageURL, while cancelling only
	 * logs an event.
	 */
	private void showEditHomepage() {
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.homepage_input_view, null);
		final EditText et = (EditText) dialogView.findViewById(R.id.editTextInput);
		String link = "";
		JSONArray links = user.optJSONArray("personal_links");
		if (links != null && links.length() != 0) {
			link = links.optString(0);
		}
		et.setText(link);
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.homepage_edit_title)
				.setView(dialogView).setPositiveButton(R.string.input_submit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						updateHomepageURL(et.getText().toString());
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Analytics.logEvent("Setting_PersonalURL_Cancel");
					}
				}).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				// Runs after the dialog is shown so the cursor lands at the end of the text and
				// the keyboard can attach to a visible field.
				et.setSelection(et.getText().length());
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(et, 0, null);
			}
		});
		dialog.show();
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					dialog.dismiss();
					updateHomepageURL(et.getText().toString());
				}
				// Returning false leaves the editor's own Done handling in place after the dialog
				// is dismissed.
				return false;
			}
		});
	}

	/**
	 * Shows the new text or, for empty text, the placeholder, then saves it to the server. A
	 * non-empty link replaces index 0 and keeps any others: stored ["a", "b"] and input "c" give
	 * ["c", "b"]; empty input removes personal_links entirely.
	 */
	private void updateHomepageURL(final String homepageURL) {
		if (homepageURL.equals(homepageTv.getText())) {
			return;
		}
		boolean hasLink = homepageURL.length() != 0;
		homepageTv.setText(hasLink ? homepageURL : getResources().getString(R.string.homepage_placeholder));
		AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				// onPreExecute runs on the UI thread before doInBackground, so user already holds
				// the new links when the whole object is sent; the Boolean answer is not read,
				// only an event is logged.
				JSONArray links = user.optJSONArray("personal_links");
				if (homepageURL.length() != 0) {
					if (links == null) {
						links = new JSONArray();
					}
					try {
						links.put(0, homepageURL);
						user.put("personal_links", links);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (links != null) {
						user.remove("personal_links");
					}
				}
			}

			@Override
			protected Boolean doInBackground(String... params) {
				return ServiceRequest.updateUserProfile(user);
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				Analytics.logEvent("Profile_PersonalURL_Submitted");
			}
		};
		task.execute(homepageURL);
	}

	/**
	 * Cancels a request still in flight before starting the next, and keeps the new one in
	 * userRequest for onDestroy.
	 */
	private void requestProfile() {
		if (userRequest != null) {
			userRequest.cancel();
		}
		userRequest = User.requestProfile(userId, userCallback);
	}

	/**
	 * Needs the header views from onCreateView. The owner gets editing, settings and points, and
	 * the follow row is hidden; anyone else, or nobody signed in, gets the cover and settings
	 * buttons hidden, editing disabled and the order-list button dimmed.
	 */
	private void updateAccountSpecificViews() {
		if (AccountManager.getInstance().hasAccount()
				&& userId.equals(AccountManager.getInstance().getUserProfile().getId())) {
			profileView.findViewById(R.id.followButtonContainer).setVisibility(View.GONE);
			homepageIconIb.setEnabled(true);
			// The owner sees the homepage row even with no link, as the place to add one; for
			// others updateProfileRelatedViews shows it only when a link exists.
			if (user != null) {
				homepageContainer.setVisibility(View.VISIBLE);
			}
			profileView.findViewById(R.id.LinearLayoutPoint).setVisibility(View.VISIBLE);
			settingIb.setVisibility(View.VISIBLE);
			profileIv.setEnabled(true);
			changeProfileIb.setEnabled(true);

			orderListIb.setEnabled(true);
			// ImageView.setAlpha(int) takes 0 to 255: 255 is opaque, and 100 (below) is roughly
			// 40%.
			orderListIb.setAlpha(255);
		} else {
			addCoverIb.setVisibility(View.GONE);
			changeCoverIb.setVisibility(View.GONE);
			settingIb.setVisibility(View.GONE);
			homepageIconIb.setEnabled(false);
			profileIv.setEnabled(false);
			profileView.findViewById(R.id.LinearLayoutPoint).setVisibility(View.INVISIBLE);
			changeProfileIb.setEnabled(false);

			orderListIb.setEnabled(false);
			orderListIb.setAlpha(100);
		}
	}

	/**
	 * Copies the profile into the header and needs user to be set. The first link fills the
	 * homepage text, and the cover controls or follow state are chosen by ownership.
	 */
	private void updateProfileRelatedViews() {
		boolean hasLink;
		{
			JSONArray links = user.optJSONArray("personal_links");
			hasLink = links != null && links.length() != 0;
			if (hasLink) {
				homepageTv.setText(links.optString(0));
			}
		}

		if (AccountManager.getInstance().hasAccount()
				&& userId.equals(AccountManager.getInstance().getUserProfile().getId())) {
			// profile_pic is the URL loadProfileImages downloads into the cover, so an empty one
			// means the owner has no cover and is offered the add button.
			if ("".equals(user.optString("profile_pic"))) {
				coverIv.setVisibility(View.GONE);
				changeCoverIb.setVisibility(View.GONE);
				addCoverIb.setVisibility(View.VISIBLE);
			} else {
				addCoverIb.setVisibility(View.GONE);
				changeCoverIb.setVisibility(View.VISIBLE);
			}
			changeProfileIb.setEnabled(true);
		} else {
			((View) followIb.getParent()).setVisibility(AccountManager.getInstance().hasAccount() ? View.VISIBLE
					: View.GONE);
			if (AccountManager.getInstance().hasAccount()) {
				boolean followed = user.optBoolean("is_following");
				followIb.setSelected(followed);
				followTv.setVisibility(followed ? View.GONE : View.VISIBLE);
				followingTv.setVisibility(followed ? View.VISIBLE : View.GONE);
			}
			homepageContainer.setVisibility(hasLink ? View.VISIBLE : View.GONE);
		}
		nameTv.setText(user.optString("name"));
		String badge = user.optString("badge");
		badgeTv.setText(Util.getBadgeTitleResource(badge));
		badgeTv.setCompoundDrawablesWithIntrinsicBounds(Util.getBadgeImageResource(getActivity(), badge, "dark"), 0, 0,
				0);
		locationTv.setText(user.optString("location"));

		followingCntTv.setText(String.valueOf(user.optInt("following_count")));
		followerCntTv.setText(String.valueOf(user.optInt("followers_count")));
		// A missing key gives "0" through the default, and a present but empty value is turned
		// into "0" as well.
		String point = user.optString("user_points", "0");
		if ("".equals(point)) {
			point = "0";
		}
		((TextView) profileView.findViewById(R.id.TextViewPoint)).setText(point);

		// The profile is drawn, so a spinner still showing from loading is taken down.
		if (progress.isShowing()) {
			progress.hide();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (user != null) {
			outState.putString("user", user.toString());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		view.setBackgroundResource(R.color.profile_background);
		changeProfileIb.setOnClickListener(this);
		addCoverIb.setOnClickListener(this);
		changeCoverIb.setOnClickListener(this);
		nameTv.setText("");
		badgeTv.setText("");
		locationTv.setText("");
		followerContainerFl.setOnClickListener(this);
		followingContainerFl.setOnClickListener(this);
		followIb.setOnClickListener(this);
		orderListIb.setOnClickListener(this);
		diaryIb.setOnClickListener(this);
		settingIb.setOnClickListener(this);
		homepageContainer.setOnClickListener(this);
		homepageIconIb.setOnClickListener(this);
		updateAccountSpecificViews();
		if (user != null) {
			updateProfileRelatedViews();
			loadProfileImages(false);
		}
		getListView().setDividerHeight(0);
		if (listAdapter == null) {
			listAdapter = new ProfileListAdapter(getActivity(), getLoaderManager());
			// Both offsets are 1 to match the single header row ProfileListAdapter serves at
			// position 0 with view type 0.
			listAdapter.setViewOffset(1);
			listAdapter.setViewTypeOffset(1);
			listAdapter.setImageOnlyGrid(true);
			listAdapter.setShowOldModel(true);
			listAdapter.setListView(getListView());
			listAdapter.setViewHandler(new ProfileListAdapterCallback());
			listAdapter.setRequestHandler(new PostFeedBaseAdapter.FeedRequestHandler() {
				@Override
				public JSONRequest requestFeed(int offset, int limit, Feed.FeedCallback callback) {
					return Feed.requestUserPosts(offset, limit, callback, userId);
				}

				@Override
				public void requestFeedStart() {
				}

				@Override
				public void requestFeedComplete(int totalCount) {
				}
			});
		}
		// Set again on every view creation because onDestroyView clears the item listener and
		// adapter.
		getListView().setOnItemClickListener(listAdapter);
		getListView().setBackgroundResource(R.color.profile_background);
		// A transparent cache color hint lets the profile background show through while scrolling.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		setListAdapter(listAdapter);
		listAdapter.onActivityCreated(getActivity());
	}

	/**
	 * Supplies a blank empty view and no ad view. A post tap saves the feed under the class name
	 * plus userId, so each profile has its own key, for example ProfileFragment's full name
	 * followed by ":42" for user 42, and hands that key and the index to the post screen.
	 */
	private class ProfileListAdapterCallback implements FeedBaseAdapter.ViewHandler {
		@Override
		public View getEmptyView(View convertView) {
			return new View(getActivity());
		}

		public View getAdView() {
			return null;
		}

		@Override
		public void onFeedItemClick(Feed feed, int index) {
			String key = ProfileFragment.class.getName() + ":" + userId;
			Feed.save(key, feed);
			RouteHelper.getInstance().showPost(getActivity(), key, index);
		}
	}

	/**
	 * Position 0 always returns the one header instance and ignores convertView; other rows come
	 * from PostFeedBaseAdapter.
	 */
	private class ProfileListAdapter extends PostFeedBaseAdapter {
		final int ITEM_ID_PROFILE_VIEW = 0;

		public ProfileListAdapter(Context context, LoaderManager loadermanager) {
			super(context, loadermanager);
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return ITEM_ID_PROFILE_VIEW;
			}
			return super.getItemViewType(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			switch (getItemViewType(position)) {
			case ITEM_ID_PROFILE_VIEW:
				view = profileView;
				break;
			default:
				view = super.getView(position, convertView, parent);
				break;
			}
			return view;
		}
	}

	/**
	 * The latest profile request; requestProfile and onDestroy cancel it.
	 */
	JSONRequest userRequest;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		if (userRequest != null) {
			userRequest.cancel();
		}
		if (coverTask != null) {
			coverTask.cancel(true);
			coverTask = null;
		}
		AccountManager.getInstance().deleteObserver(observer);
		if (listAdapter != null) {
			listAdapter.stopLoading();
			listAdapter.onDestroy();
			listAdapter = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick is handled; the returned photo_uri is resolved to a file path,
		// which then goes to the cover or profile upload.
		if (resultCode == Activity.RESULT_OK) {
			Uri photoUri = (Uri) data.getParcelableExtra("photo_uri");
			if (requestCode == REQUEST_ADD_COVER) {
				// The cover path shows the spinner before the lookup; the profile path shows it
				// only through onImageDownload or when the upload task starts.
				if (!progress.isShowing()) {
					progress.show();
				}
				ImageUtil.queryImagePathFromUri(getActivity(), photoUri, true, new ImageUtil.OnImagePathLoadedListener() {

					@Override
					public void onImagePathLoaded(String path) {
						uploadCover(path);
					}

					@Override
					public String getPrefixOfWebImage() {
						// Prefix given to ImageUtil for images fetched from the web; cover and
						// profile picks use different ones.
						return "viss_cover_";
					}

					@Override
					public void onImageDownload() {
						progress.show();
					}
				});
			} else if (requestCode == REQUEST_CHANGE_PROFILE) {
				ImageUtil.queryImagePathFromUri(getActivity(), photoUri, true, new ImageUtil.OnImagePathLoadedListener() {

					@Override
					public void onImagePathLoaded(String path) {
						uploadProfile(path);
					}

					@Override
					public String getPrefixOfWebImage() {
						return "viss_profile_";
					}

					@Override
					public void onImageDownload() {
						progress.show();
					}

				});
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Cancels a still-running profile upload, starts a new one and opens a timed event that
	 * onPostExecute ends.
	 */
	private void uploadProfile(String path) {
		if (uploadProfileTask != null) {

			uploadProfileTask.cancel(true);
		}
		uploadProfileTask = new UploadProfileAsyncTask();
		uploadProfileTask.execute(path);
		Analytics.logEvent("Social_Profile_Add", null, true);
	}

	/**
	 * Cancels a still-running cover upload before starting a new one; the timed event starts in
	 * the task's onPreExecute.
	 */
	private void uploadCover(String path) {
		if (coverTask != null) {

			coverTask.cancel(true);
		}
		coverTask = new UploadCoverAsyncTask();
		coverTask.execute(path);
	}

	/**
	 * filePath is set in doInBackground and read in onPostExecute, which the framework runs after
	 * it on the UI thread.
	 */
	private class UploadProfileAsyncTask extends AsyncTask<String, Void, JSONObject> {
		String filePath;
		@Override
		protected void onPreExecute() {
			progress.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			filePath = params[0];
			JSONObject json = ServiceRequest.uploadProfileImage(filePath);
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			Analytics.endTimedEvent("Social_Profile_Add");
			// Once the fragment is no longer added, the result is dropped; progress can be null
			// after onDestroy, hence its separate check.
			if (isAdded()) {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				onProfileUploaded(filePath, result);
			}
		}
	}

	private class UploadCoverAsyncTask extends AsyncTask<String, Void, JSONObject> {
		String filePath = null;
		@Override
		protected void onPreExecute() {
			progress.show();
			Analytics.logEvent("Profile_Photo_Add", null, true);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			filePath = params[0];
			JSONObject json = ServiceRequest.uploadCoverImage(filePath);
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			Analytics.endTimedEvent("Profile_Photo_Add");
			// Same guards as the profile task: no result handling unless added, and no dismiss
			// once onDestroy has cleared progress.
			if (isAdded()) {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				onCoverUploaded(filePath, result);
			}
		}
	}

	/**
	 * Last non-zero cover height, reused when the computed height is 0 because the container has
	 * not been laid out; -1 until then, which equals MATCH_PARENT.
	 */
	int coverImageViewHeight = -1;

	/**
	 * Scales the bitmap to the container's inner width, takes 75% of that height and never goes
	 * below the container's current height. Example: inner width 1080 and a 1600x1200 bitmap give
	 * 1080*1200/1600 = 810, times 0.75 = 607.5; with a 400 px container the result is 607.
	 */
	private int getScaledCoverImageViewHeight(Bitmap bitmap) {
		ViewGroup container = (ViewGroup) coverIv.getParent();
		int containerWidth = container.getWidth() - (container.getPaddingLeft() + container.getPaddingRight());
		int containerHeight = container.getHeight();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int hh = containerWidth * height / width;
		return (int) Math.max(containerHeight, hh * 0.75);
	}

	/**
	 * A null object keeps the profile already held, and onProfileLoaded runs whenever any profile
	 * is held, so a failed refresh redraws the old data.
	 */
	class ProfileUserCallback extends User.UserCallback {
		@Override
		public void onComplete(User object, JSONResult result, JSONRequest request) {
			if (object != null) {
				user = object.getJSONObject();
			}
			if (user != null) {
				onProfileLoaded();
			}
		}
	}

	/**
	 * With a bitmap, the cover is set, given the scaled height and pinned to the top; with none,
	 * other users' profiles get the default cover image. Either way the view is then made visible
	 * and, if asked, faded in.
	 */
	private void setCover(Bitmap bitmap, boolean animate) {
		if (bitmap != null) {
			coverIv.setImageBitmap(bitmap);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) coverIv.getLayoutParams();
			params.height = getScaledCoverImageViewHeight(bitmap);
			if (params.height == 0) {
				params.height = coverImageViewHeight;
			} else {
				coverImageViewHeight = params.height;
			}
			params.gravity = Gravity.TOP;
		} else {
			// For the owner with no cover, updateProfileRelatedViews has already hidden the cover
			// and shown the add button, so nothing is drawn here.
			if (AccountManager.getInstance().hasAccount()
					&& userId.equals(AccountManager.getInstance().getUserProfile().getId())) {
				return;
			}
			coverIv.setImageResource(R.drawable.profile__cover_default_display);
		}
		coverIv.setVisibility(View.VISIBLE);
		if (animate) {
			animateShowView(coverIv);
		}
	}

	/**
	 * Sets alpha to 0 at once, then plays a fade to 1; the set's 800 ms duration overrides the
	 * child's 0, so the view fades in over 800 ms.
	 */
	private void animateShowView(ImageView v) {
		ObjectAnimator.ofFloat(v, "alpha", 0).setDuration(0).start();
		AnimatorSet set = new AnimatorSet();
		set.playSequentially(ObjectAnimator.ofFloat(v, "alpha", 1).setDuration(0));
		set.setDuration(800).start();
	}

	/**
	 * Downloads profile_pic into the cover, bounded by the cover view's current size, and
	 * social_profile_pic into the round picture; both callbacks skip drawing once the fragment's
	 * view is gone.
	 */
	void loadProfileImages(final boolean animate) {
		String profileURL = user.optString("profile_pic");
		if (profileURL != null && profileURL.length() > 0) {
			ImageDownloader downloader = new ImageDownloader(getActivity());
			downloader.setMaxDimension(coverIv.getWidth(), coverIv.getHeight());
			downloader.download(profileURL,
					new SimpleImageDownloader.ImageDownloaderAdapter() {
						@Override
						public void onImageDownloaded(Bitmap bitmap) {
							if (getView() != null) {
								setCover(bitmap, animate);
							}
						}
					});
		} else {
			setCover(null, animate);
		}
		// An empty social_profile_pic uses the bundled header picture instead of a download.
		if ("".equals(JPath.parse(user, "social_profile_pic", ""))) {
			profileIv.setImageResource(R.drawable.profile__info_header_profilepic);
			if (animate) {
				animateShowView(profileIv);
			}
		} else {
			ImageDownloader downloader = new ImageDownloader(getActivity());
			// The bound is the picture height minus the padding on both sides: a 100 px height
			// with 10 px padding gives 80 px.
			int dimen = (int) (getResources().getDimension(R.dimen.profile_social_pic_height) - getResources()
					.getDimension(R.dimen.profile_social_pic_padding) * 2);
			downloader.setMaxDimension(dimen, dimen);
			downloader.download(user.optString("social_profile_pic"),
					new SimpleImageDownloader.ImageDownloaderAdapter() {
						@Override
						public void onImageDownloaded(Bitmap bitmap) {
							if (getView() != null) {
								profileIv.setImageBitmap(bitmap);
								if (animate) {
									animateShowView(profileIv);
								}
							}
						}
					});
		}
	}

	/**
	 * Ignored while the fragment has no view (detached, or on the back stack with its view
	 * destroyed); onActivityCreated draws the held profile when the view comes back. Images start
	 * first, then the text fields, then the ownership-dependent controls.
	 */
	private void onProfileLoaded() {
		if (getView() != null) {
			loadProfileImages(true);
			updateProfileRelatedViews();
			updateAccountSpecificViews();
		}
	}

	/**
	 * A null answer means the upload failed and shows a toast. Otherwise the picked local file,
	 * scaled to the cover view, is shown at once, the add button is hidden and the returned
	 * profile is stored in the account.
	 */
	private void onCoverUploaded(String filePath, JSONObject newProfile) {
		if (newProfile != null) {
			if (filePath != null) {
				Bitmap bitmap = ImageUtil.getScaledImage(filePath, coverIv.getWidth(), coverIv.getHeight());
				setCover(bitmap, true);
				addCoverIb.setVisibility(View.GONE);
			}
			if (newProfile != null) {
				AccountManager.getInstance().updateUserProfile(getActivity(), newProfile, null);
			}

		} else {
			Toast.makeText(getActivity(), R.string.error_upload_cover_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called on the UI thread by the upload task, only while the fragment is still added; it
	 * follows the same steps as onCoverUploaded for the round picture.
	 */
	private void onProfileUploaded(String filePath, JSONObject newProfile) {
		if (newProfile == null) {
			// A null response is taken as a failed upload, and the old picture stays.
			Toast.makeText(getActivity(), R.string.error_upload_profile_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		if (filePath != null) {
			// Shows the uploaded image from the local file, scaled to the picture view as the
			// cover is. The account profile is updated only when the server returned one.
			Bitmap bitmap = ImageUtil.getScaledImage(filePath, profileIv.getWidth(), profileIv.getHeight());
			profileIv.setImageBitmap(bitmap);
			animateShowView(profileIv);
			if (newProfile != null) {
				AccountManager.getInstance().updateUserProfile(getActivity(), newProfile, null);
			}
		}
	}

	/**
	 * The host may register at any time; each click that uses it checks for null.
	 */
	public void setAdapter(ProfileFragmentAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void finalize() throws Throwable {
		// Clears the host reference when the fragment is collected.
		adapter = null;
	}

}
