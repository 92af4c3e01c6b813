/*
 * Shows a paged list of the users who follow, or are followed by, one user, and lets the viewer
 * follow or unfollow each from its row. The adapter shows the users loaded so far, then either a
 * load-more row while more may exist or a single empty row when nothing was found. performLoadMore
 * asks the server for the next page starting at the current size, and FollowUserListCallback
 * appends each page between the load-more helper's update calls. Each user row starts a profile
 * picture loader keyed by its position. In the followings list a follow-button tap slides the row
 * out and drops that user.
 */
package com.alvelio.viss.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.loader.ImageAsyncTaskLoaderCallback;
import com.alvelio.viss.loader.LoaderHelper;
import com.alvelio.viss.model.User;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.LoadMoreAdapterViewHelper;
import com.alvelio.viss.util.ServiceRequest;
import com.alvelio.viss.util.Util;
import com.alvelio.viss.view.EmptyView;
import com.alvelio.viss.view.UserRowView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileFollowFragment extends ListFragment {
	
	public static final int FOLLOWER_LOAD_LIMIT = 20;
	public static final int FOLLOWING_LOAD_LIMIT = 20;

	/**
	 * True selects followers and false selects followings; a missing value means followers.
	 */
	public static String EXTRA_FOLLOWER_OR_FOLLOWING = "follow_or_following";
	public static String EXTRA_USER_ID = "user_id";
	

	boolean followerOrFollowing;
	String userId;
	
	/**
	 * Starts true, so before any page arrives getCount is 1 and position 0 is a load-more row, not
	 * the empty row.
	 */
	boolean hasLoadMore = true;
	List<User> users = new ArrayList<User>();
	
	/**
	 * Maps list positions to loader ids and reports itself active only while the fragment is
	 * added.
	 */
	private LoaderHelper loaderPool;
	
	private UserRowView.OnFollowButtonClickedListener listener = new UserRowView.OnFollowButtonClickedListener() {
		
		@Override
		public void onFollowButtonClicked(UserRowView view) {
			// getView tags each user row with its position, and user rows come before any
			// load-more row, so the tag is an index into users.
			final int index = (Integer) view.getTag();
			final boolean follow = view.isFollowButtonSelected();
			final String targetUserId = users.get(index).getJSONObject().optString("_id");
			// The request runs on its own thread and is not awaited, so the row and the analytics
			// event change at once whatever the server answers.
			Thread t = new Thread(){
				public void run() {
					ServiceRequest.followUser(targetUserId,follow);
				};
			};
			t.start();
			// In the followings list the button starts selected, so any tap there counts as
			// leaving that list and removes the row.
			if(!followerOrFollowing){
				removeUser(index, view);
			}
			
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("type", followerOrFollowing ? "Follower" : "Following");
			params.put("follow_or_unfollow", follow);
			Analytics.logEvent("Quick_Follow", params,false);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		followerOrFollowing = getArguments().getBoolean(EXTRA_FOLLOWER_OR_FOLLOWING, true);
		userId = getArguments().getString(EXTRA_USER_ID);
		// A missing or empty user id falls back to the signed-in account's own id.
		if(userId == null || userId.length() == 0 ){
			userId = AccountManager.getInstance().getUserProfile().getId();
		}
		loaderPool = new LoaderHelper(getLoaderManager()){
			@Override
			public boolean isActive() {
				return isAdded();
			}
		};
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View v =  inflater.inflate(
				R.layout.profile_follow_fragment,
				null);
		TextView titleTv = (TextView) v.findViewById(R.id.textViewTitle);
		titleTv.setText(Util.capitalize(getString( followerOrFollowing?  R.string.profile_follower_count_title :R.string.profile_following_count_title)));
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is a field, so users already loaded survive a view rebuild; onDestroyView
		// detaches it again.
		setListAdapter(adapter);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		setListAdapter(null);
	}
	
	private void removeUser(final int index,final View view){
		// Rows from the removed index on will move up one place, so their loaders are dropped;
		// with 5 users and index 2, ids 2, 3 and 4 are destroyed.
		for (int i = 0; i < users.size(); i++) {
			if(i >= index){
				getLoaderManager().destroyLoader(i);
			}
		}
		// The user is captured now because the index may point at someone else by the time the
		// slide ends.
		final User user = index < users.size() ? users.get(index) : null;
		//Slide the row out, then refresh the list
		AnimatorSet set = new AnimatorSet();
		set.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// The user is removed and the data set refreshed only after the slide, so the row
				// stays visible while it moves and the list's positions hold until then. The user
				// is removed by identity, as another slide may have ended first.
				users.remove(user);
				adapter.notifyDataSetChanged();
				if(!isAdded())
					return;
				// After the removal the row tagged with this position shows the next user, so its
				// slide offset is cleared at once or it would stay off screen.
				View view = getView().findViewWithTag(index);
				if(view != null){
					ObjectAnimator.ofFloat(view, "translationX", 0).setDuration(0).start();
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		set.setDuration(500);
		// Slides the row right by its own width over 500 ms.
		set.play(ObjectAnimator.ofFloat(view, "translationX", view.getWidth()));
		set.start();
	}
	
	
	private class FollowUserListCallback extends User.UserListCallback{

		@Override
		public void onComplete( 
				List<User> resultList,
				JSONResult result,
				JSONRequest request) {
			// Both update calls run only while the fragment is added, since they need its list
			// view.
			if(isAdded())
				loadMoreHelper.beginUpdate(getListView());
			// Only a full page hints at more: a 20-user page keeps the load-more row, while 7
			// users or a failed null result removes it.
			hasLoadMore = resultList != null  && resultList.size() == (followerOrFollowing?FOLLOWER_LOAD_LIMIT:FOLLOWING_LOAD_LIMIT);
			
			if(resultList != null)
				users.addAll(resultList);
			
			if(isAdded())
				loadMoreHelper.endUpdate(getListView());
		}
		
	}
	
	LoadMoreAdapterViewHelper loadMoreHelper = null;

	BaseAdapter adapter = new ProfileFollowBaseAdapter();
	FollowUserListCallback userCallback  = new FollowUserListCallback();
	private class ProfileFollowBaseAdapter extends BaseAdapter implements LoadMoreAdapterViewHelper.LoadMoreListAdapter{
		
		private static final int VIEW_TYPE_MORE = 0;
		private static final int VIEW_TYPE_ITEM = 1;
		private static final int VIEW_TYPE_EMPTY = 2;
		
		JSONRequest userRequest;
		
		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// With 3 users and more to load, positions 0 to 2 are items and 3 is load-more; with 0
			// users and nothing more, position 0 is the empty row.
			return (users.size() == 0 && hasLoadMore == false)? VIEW_TYPE_EMPTY: (position == users.size() && hasLoadMore ?
					VIEW_TYPE_MORE   : VIEW_TYPE_ITEM  );
		}
		
		@Override
		public int getCount() {
			int r = users.size();
			
			r += hasLoadMore ? 1 : 0;
			// Never below 1, so the empty row has a position to occupy.
			r = Math.max(1, r);
			return r;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public User getItem(int position) {
			return users.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			int type = getItemViewType(position);
			if(type == VIEW_TYPE_MORE){
				// The helper is created on the first load-more row, so the page callback can find
				// it still null.
				if(loadMoreHelper == null){
					loadMoreHelper = new LoadMoreAdapterViewHelper(this);
				}
				view = loadMoreHelper.getLoadMoreView(parent.getContext(), convertView);
			}else if(type == VIEW_TYPE_EMPTY){
				EmptyView v = EmptyView.inflateInto(parent.getContext(), null);
				v.setAdapter(new EmptyView.EmptyViewAdapter() {
					
					@Override
					public void onFindFriendButtonClick(View v) {
						RouteHelper.getInstance().showFindFriend(v.getContext());
					}
				});
				// The find-friend button shows only on an empty followings list of the signed-in
				// user.
				boolean isFindFriendsVisible;
                if(followerOrFollowing){
                    isFindFriendsVisible = false;
                }else{
                    isFindFriendsVisible = AccountManager.getInstance().hasAccount() && TextUtils.equals(userId, AccountManager.getInstance().getUserProfile().getId());
                }
				v.setFindFriendButtonVisible(isFindFriendsVisible);
				view = v;
				// The empty row is sized to fill the whole list.
				view.setLayoutParams(new AbsListView.LayoutParams(getListView().getWidth(), getListView().getHeight()));
			}else{
				UserRowView userView;
				// Only a recycled UserRowView is reused; new rows get their listeners once, and
				// the listeners read the position from the tag.
				if(convertView!= null && convertView instanceof UserRowView){
					userView = (UserRowView) convertView;
				}else{
					userView = (UserRowView) getActivity().getLayoutInflater().inflate(R.layout.user_row_view, null);
					userView.setMode(UserRowView.Mode.Follow);
					userView.setOnFollowButtonClickedListener(listener);
					userView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int index = (Integer)v.getTag();
								User user = users.get(index);
								if(user != null){
                                    RouteHelper.getInstance().showProfile(getActivity(),
                                            user.getJSONObject().optString("_id"));
								}
							}
						}
					);
				}
				
				User user = getItem(position);
				userView.initView(user.getName());
				userView.setTag(position);
				// In the followings list every user is followed, so the button is always selected
				// there.
				if(followerOrFollowing)
					userView.setFollowButtonSelected(user.isFollowing());
				else
					userView.setFollowButtonSelected(true);
					
                // The default picture is shown until this row's loader delivers a bitmap.
                userView.setImageResource(R.drawable.mine__profilepic_default);
                
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				// One callback serves every row; setView binds this row to its position before the
				// loader starts.
				if(callback == null)
					callback = new ProfileFollowImageAsyncTaskLoaderCallback(parent.getContext());
				callback.setView(userView, position);
				getLoaderManager().initLoader(loaderPool.putLoaderId( position), bundle, callback);
				view = userView;
			}
			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			return this.getItemViewType(position) == VIEW_TYPE_ITEM;
		}
	
		@Override
		public void performLoadMore() {
			// Any earlier page request still in flight is cancelled so two pages cannot be
			// appended.
			if(userRequest != null)
				userRequest.cancel();
			if(followerOrFollowing){
				userRequest = User.requestFollowers(userId,users.size(), FOLLOWER_LOAD_LIMIT, userCallback);
			}else{
				userRequest = User.requestFollowings(userId,users.size(), FOLLOWING_LOAD_LIMIT, userCallback);
			}
		}

		@Override
		public boolean isLoadMoreRow(int position) {
			return getItemViewType(position) == VIEW_TYPE_MORE;
		}

		ImageAsyncTaskLoaderCallback callback = null;
		private class ProfileFollowImageAsyncTaskLoaderCallback extends ImageAsyncTaskLoaderCallback{

			public ProfileFollowImageAsyncTaskLoaderCallback(Context context) {
				super(context);
			}
			
			@Override
			public void setImageResult(Loader<Bitmap> loader, Bitmap bm,
					View view) {
				// Without a bound row, the position is turned into a child index: position 12 with
				// the first visible row at 9 updates child 3, if that many children exist.
				int feedIndex = getObjectId(loader);
				if(view != null && view instanceof UserRowView){
					((UserRowView)view).setImage(bm);
				}else{
					int firstIndex = getListView().getFirstVisiblePosition();
					if( getItemViewType( feedIndex) == VIEW_TYPE_ITEM){
						int index = feedIndex - firstIndex;
						if(getListView().getChildCount() > index){
							View updateView = getListView().getChildAt(index);
							if(updateView instanceof UserRowView){
								((UserRowView)updateView).setImage(bm);
							}
						}
					}
				}
			}
			
			@Override
			public String getImageURL(int position, Bundle args) {
				// The loader's position is read straight from users to find the picture URL.
				User user = users.get(position);
				return user == null? null : user.getProfileURL();
			}
			
			@Override
			public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
				super.onLoadFinished(loader, data);
				// The pool is told so it can release the id it handed out for this loader.
				loaderPool.onLoaderFinished(loader);
			}
			
		}

	}
	
	

	
	
}
