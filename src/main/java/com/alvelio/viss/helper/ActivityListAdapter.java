/*
 * Feeds a list view with paged activity rows, a trailing load-more row while more pages may exist,
 * and a full-size empty row once loading yields nothing. Subclasses supply the page size, the
 * request, the list view and the loader manager. performLoadMore asks for the next page at the
 * current offset, and RequestCallback hands the results to onActivityResult, which appends them
 * and updates the more flag between the load-more helper's begin and end update. Each row with a
 * post image starts a loader through one shared callback, whose bitmap goes to the row's image
 * view if that view can still be found. onActivityCreated must run before getView starts an image
 * loader, since it builds the loader pool.
 */
package com.alvelio.viss.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.loader.ImageAsyncTaskLoaderCallback;
import com.alvelio.viss.loader.LoaderHelper;
import com.alvelio.viss.model.Activity;
import com.alvelio.viss.model.ActivityAction;
import com.alvelio.viss.util.LoadMoreAdapterViewHelper;
import com.alvelio.viss.view.EmptyView;
import com.alvelio.viss.view.EventView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class ActivityListAdapter extends BaseAdapter 
implements AdapterView.OnItemClickListener, LoadMoreAdapterViewHelper.LoadMoreListAdapter
{
	/**
	 * Loaded activities in arrival order; a row index equals a list index, so the load-more row
	 * sits at activities.size().
	 */
	private List<Activity> activities = new ArrayList<Activity>();
	private static final int VIEW_TYPE_MORE = 0;
	private static final int VIEW_TYPE_ACTIVITY = 1;
	private static final int VIEW_TYPE_EMPTY = 2;
	/**
	 * Starts true so the first getCount shows a load-more row rather than the empty view; only a
	 * null or empty page sets it false.
	 */
	private boolean hasMoreActivity = true;
	private LoaderHelper loaderPool;
	/**
	 * Created for the first image row and shared by every row; setView retargets it before each
	 * initLoader call.
	 */
	ImageAsyncTaskLoaderCallback callback = null;
	LoadMoreAdapterViewHelper loadMoreHelper = new LoadMoreAdapterViewHelper(this);
	EmptyView emptyView = null; 
	
	public abstract int getLoadLimit();
	public abstract void requestActivities(int offset, int limit, RequestCallback cb);
	public abstract LoaderManager getLoaderManager();
	public abstract ListView getListView();
	public abstract boolean showFindFriendButton();
	public abstract String getUserId();
	public abstract Context getContext();
	
	@Override
	public int getViewTypeCount() {
		// Must exceed the largest type value, VIEW_TYPE_EMPTY = 2, for the list view's view
		// recycling.
		return 3;
	}
	
	@Override
	public int getItemViewType(int rawIndex) {

		// Checked first, so with no rows and no more pages row 0 is the empty view; with 0
		// activities and hasMoreActivity true, row 0 is the load-more row instead.
		if (activities.size() == 0 && !hasMoreActivity) {
			return VIEW_TYPE_EMPTY;
		}
		// Reached as the last row only while hasMoreActivity is true; for example, 20 activities
		// make row 20 the load-more row.
		if (rawIndex == activities.size()) {
			return VIEW_TYPE_MORE;
		} else {
			return VIEW_TYPE_ACTIVITY;
		}
	}

	@Override
	public boolean isEnabled(int position) {
		// Load-more and empty rows cannot be selected or clicked.
		return getItemViewType(position) == VIEW_TYPE_ACTIVITY;
	}

	@Override
	public int getCount() {
		// While more may exist, one extra row for the load-more cell is counted after the
		// activities. With none loaded and no more pages, the one row is the empty view.
		int count = activities.size();
		if (hasMoreActivity) {
			count++;
		}
		return Math.max(1, count);
	}

	@Override
	public Activity getItem(int position) {
		if (getItemViewType(position) != VIEW_TYPE_ACTIVITY)
			return null;
		// The row index maps straight into activities because the only non-activity row comes
		// after them.
		return activities.get(position);
	}

	@Override
	public long getItemId( int position) {
		return 0;
	}
	
	@Override
	public void performLoadMore() {
		// The offset is the count already loaded: with 20 loaded and a limit of 20, the request
		// asks for items 20 to 39.
		requestActivities(activities.size(), getLoadLimit(), requestCallback); 
	}
	
	@Override
	public boolean isLoadMoreRow(int rawIndex) {
		return getItemViewType(rawIndex) == VIEW_TYPE_MORE;
	}
	
	public View getEmptyView(Context context) {
		// Inflated once and reused, so the button adapter and its visibility are set only on first
		// use.
		if (emptyView == null) {
			emptyView = EmptyView.inflateInto(context, null);
			if (showFindFriendButton()) {
				emptyView.setAdapter(new EmptyView.EmptyViewAdapter() {

					@Override
					public void onFindFriendButtonClick(View v) {
						RouteHelper.getInstance().showFindFriend(v.getContext());
					}
				});
			}
			emptyView.setFindFriendButtonVisible(showFindFriendButton());
		}
		return emptyView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int type = getItemViewType(position);
		
		if (type == VIEW_TYPE_MORE) {
			return loadMoreHelper.getLoadMoreView(parent.getContext(), convertView);
		}
		
		if (type == VIEW_TYPE_EMPTY) {
			convertView = getEmptyView(parent.getContext());
			// Sized to the parent so the empty view fills the whole list area.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(parent.getWidth(), parent.getHeight());
			convertView.setLayoutParams(lp);
			return convertView;
		}
		
		// Recycled views of other row types are not EventViews and are replaced.
		if (convertView == null || !(convertView instanceof EventView)) {
			convertView = new EventView(parent.getContext(),null);
		}
		
		Activity activity = getItem(position);
		EventView activityView = (EventView)convertView;
		activityView.setEvent(activity, getUserId());
		
		ImageView postIv = (ImageView) convertView.findViewById(R.id.imageViewPost); 
		// The tag marks which row this image view currently shows.
		postIv.setTag(position);
		
		if (activity.hasPostImage()){
			// Hidden and cleared so a recycled row does not show the previous row's image while
			// the new one loads.
			postIv.setVisibility(View.INVISIBLE);
			postIv.setImageDrawable(null);
			Bundle b = new Bundle();
			b.putInt("position", position);
			
			if (callback == null) {
				callback = new ActivityImageAsyncTaskLoaderCallback(parent.getContext());
			}
			callback.setView(postIv, position);
			// The loader id comes from the pool for this row, and the bundle carries the same
			// position.
			getLoaderManager().initLoader(loaderPool.putLoaderId(position),
					b, callback);
		} else {
			postIv.setVisibility(View.GONE);
		}

		return convertView;
	}

	//onclick
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// getItem returns null for load-more and empty rows, so clicks on those rows do nothing.
		Activity act = (Activity)adapterView.getAdapter().getItem(position);
		
		if (act != null) {
			ActivityAction action = act.getActionType();
			
			switch (action) {
			
			case ActivityAddPost:
			case ActivityCommentAction:
			case ActivityIsCommentAction:
			case ActivityLikeAction:
			case ActivityIsLikeAction:
			case ActivityLikeCommentAction:
			case ActivityTagAction:
			case ActivityIsTagAction:
				
				// Post-related actions open the post nested under item.post; a missing level ends
				// the click without action.
				JSONObject item = act.getJSONObject().optJSONObject("item");
				if (item == null)
					break;
				
				JSONObject post = item.optJSONObject("post");
				if (post == null) 
					break;
				
				RouteHelper.getInstance().showPost(view.getContext(), post);
				break;
				
			// A follow opens the object user's profile, while the cases below open the subject
			// user's profile.
			case ActivityFollowAction:
				JSONObject user = act.getObjectUser();
				if (user == null) 
					break;
				RouteHelper.getInstance().showProfile(view.getContext(),user.optString("_id"));
				break;
				
			case ActivityIsFollowedAction:
			case ActivityFriendJoined:
			case ActivityBadge:
				JSONObject subUser = act.getSubjectUser();
				if (subUser == null) 
					break;
				RouteHelper.getInstance().showProfile(view.getContext(),subUser.optString("_id"));
				break;
				
			default:
			}

		}
	}

	public class RequestCallback extends Activity.ActivityListCallback{
		@Override
		public void onComplete(List<Activity> results, JSONResult response, JSONRequest request) {
			 // Passes each completed page to onActivityResult, which treats null the same as an
			 // empty page.
			 onActivityResult(results);
		}
	}

	public void onActivityResult(List<Activity> results ) {

		// The list view is only touched while the view is active, because results can arrive after
		// onDestroyView.
		if (active) loadMoreHelper.beginUpdate(getListView());

		// A null or empty page ends paging: the load-more row disappears and, if nothing is
		// loaded, the empty row appears.
		if (results == null || results.size() <= 0) {
			hasMoreActivity = false;
		} else {
			activities.addAll(results);
			
			// A full page means more may follow; a shorter non-empty page leaves the flag as it
			// was, so paging ends only on an empty page.
			if (results.size() == getLoadLimit()) {
				hasMoreActivity = true;
			} 
		}
		
		if (active) loadMoreHelper.endUpdate(getListView());
		
		if (getCount() == 0) {
			//get empty Layout
			notifyDataSetChanged();
		}
		
	}

	boolean active = false;
	public void onActivityCreated() {
		active = true;
		
		// The pool is built once and reports the adapter's active flag. onDestroy drops it, so it
		// is rebuilt on the next onActivityCreated.
		if (loaderPool == null) {
			loaderPool = new LoaderHelper(getLoaderManager()) {
				
				@Override
				public boolean isActive() {
					return active;
				}
			};
		}
		
	}

	private RequestCallback requestCallback = new RequestCallback();



	public void onDestroyView() {
		// Keeps the loader pool, so the next onActivityCreated after the view is rebuilt reuses
		// it.
		active = false;
		
		
	}
	
	public void onDestroy() {
			active = false;
			loaderPool = null;
	}

	
	private class ActivityImageAsyncTaskLoaderCallback extends ImageAsyncTaskLoaderCallback {

		public ActivityImageAsyncTaskLoaderCallback(Context context) {
			super(context);
		}

		@Override
		public void onLoadFinished(Loader<Bitmap> loader, Bitmap result) {
			// The superclass handles the result first, then the pool is told that this loader is
			// done.
			super.onLoadFinished(loader, result);
			loaderPool.onLoaderFinished(loader);
		}
		
		@Override
		public void setImageResult(Loader<Bitmap> loader, Bitmap result, View v) {
			
			if (result == null) {
				// A failed image load destroys the loader, so the row's next getView starts a
				// fresh one instead of reusing the failed one.
				getLoaderManager().destroyLoader(loader.getId());
			} else {
				
				if (getListView() == null)
					return;
				
				ImageView iv = null;
				
				if (v != null) {
					iv = (ImageView) v;
				} 
				
				// Without a bound view, the row is looked up among the visible children using the
				// loader's object id.
				if (iv == null) {
					iv = getVisibleImageView(getObjectId(loader));
				}
				
				if (iv != null) {
					iv.setImageBitmap(result);
					iv.setVisibility(View.VISIBLE);
				}
			}

		}

		@Override
		public String getImageURL(int objectId, Bundle args) {
			// objectId is the row position, used directly as an index through getItem.
			JSONObject item = getItem(objectId).getJSONObject().optJSONObject("item");
			if (item == null)
				return null;

			JSONObject post = item.optJSONObject("post");
			if (post == null) 
				return null;

			JSONObject images = post.optJSONObject("images");
			// Picks the image variant named by a string resource key.
			String url = images.optString(getContext().getString(R.string.activity_image_size_key));
			
			if (url != null) {
				return url;
			}
			
			return null;
		}

	}

	private ImageView getVisibleImageView(int currentRow) {
		
		int firstPosition =  getListView().getFirstVisiblePosition();

		if (getItemViewType(currentRow) == VIEW_TYPE_ACTIVITY ){

			// Child views are indexed from the first visible row: row 12, with row 10 shown first,
			// is child 2.
			int currentlyInView = currentRow - firstPosition;
			// A row beyond the last child yields no view, and the image is left unset.
			if (getListView().getChildCount() > currentlyInView) {
				View currentlyInViewView = getListView().getChildAt(currentlyInView);
				if (currentlyInViewView != null) {
					return (ImageView) currentlyInViewView.findViewById(R.id.imageViewPost);
				}
			}
		}
		return null;
	}

}
