/*
 * Adapts a paged feed to an AbsListView. Rows run in this order: optional leading offset rows,
 * optional banner rows, the feed rows a subclass supplies, and one load-more row right after them.
 * getItemViewType() classifies each position, and getView(), isEnabled(), onItemClick() and
 * isLoadMoreRow() switch on that class once the view type offset is removed. onActivityCreated()
 * builds the load-more helper and sets the active flag, onDestroyView() clears the flag, and
 * onDestroy() drops the helpers; getView() calls onActivityCreated() itself if that call was
 * missed. Image loading goes through a lazily built LoaderHelper that judges visibility from the
 * visible rows times the column count.
 */
package com.alvelio.viss.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.loader.LoaderHelper;
import com.alvelio.viss.model.Feed;
import com.alvelio.viss.util.LoadMoreAdapterViewHelper;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public abstract class FeedBaseAdapter extends BaseAdapter
		implements LoadMoreAdapterViewHelper.LoadMoreListAdapter, AdapterView.OnItemClickListener {

	private boolean imageOnlyGrid=false;
	/**
	 * Most recent load-more request, kept so stopLoading() and the next performLoadMore() can
	 * cancel it.
	 */
	JSONRequest feedRequest;
	/**
	 * Row type ids relative to getViewTypeOffset(); getViewTypeCount() reserves five ids above the
	 * offset for them.
	 */
	static final int VIEW_TYPE_LOAD_MORE = 0;
	static final int VIEW_TYPE_FEED = 1;
	static final int VIEW_TYPE_EMPTY = 2;
	static final int VIEW_TYPE_BANNER = 3;
	/**
	 * Pending bitmaps per ImageView, applied and emptied by requestUpdateUI(). A second put for
	 * the same view replaces the first, so only the latest bitmap is shown.
	 */
	HashMap<ImageView, Bitmap> imageViewBitmapMap = new HashMap<ImageView, Bitmap>();
	/**
	 * Rows before the banner and feed rows. It is added in getCount() and subtracted from
	 * positions in getItemViewType(), getView() and onItemClick().
	 */
	private int viewOffset = 0;
	/**
	 * Added to every returned view type id and subtracted before any switch on it.
	 */
	private int viewTypeOffset = 0;
	private boolean showBanner=false;
	private LoaderHelper loaderHelper;

	public FeedBaseAdapter(Context context, LoaderManager manager) {
		this.context = context;
		this.loaderManager = manager;
	}

	public boolean isImageOnlyGrid() {
		return imageOnlyGrid;
	}

	public final void setImageOnlyGrid(boolean imageOnlyGrid) {
		this.imageOnlyGrid = imageOnlyGrid;
	}

	protected LoaderHelper getLoaderHelper() {
		if (loaderHelper == null) {
			// Created on first use and kept until onDestroy() drops it. reset() and
			// clearImageCache() clear its cache.
			loaderHelper = new LoaderHelper(getSupportLoaderManager()) {
				@Override
				public boolean isActive() {
					// Reports the active flag that onActivityCreated() sets and onDestroyView()
					// clears.
					return active;
				}

				@Override
				public boolean isVisibleLoader(AbsListView listView, int imagePosition) {
					// Maps visible rows to image indexes. With 3 columns and rows 2 to 4 visible,
					// start is 6 and end is (4 + 1) * 3 = 15. The range check is inclusive, so
					// index 15 also counts as visible.
					int start = listView.getFirstVisiblePosition();
					int end = listView.getLastVisiblePosition();
					if (getNumberOfColumn() != 1) {
						start = start * getNumberOfColumn();
						end = (end + 1) * getNumberOfColumn();
					}
					if (start <= imagePosition && imagePosition <= end) {
						return true;
					}
					return false;
				}
			};
		}
		return loaderHelper;
	}

	/**
	 * Default of one column, in which the loader compares list positions directly with image
	 * indexes.
	 */
	int getNumberOfColumn() {
		return 1;
	}

	protected boolean shouldLoadImage() {
		return true;
	}

	public void setViewOffset(int offset) {
		this.viewOffset = offset;
	}

	protected int getViewOffset() {
		return viewOffset;
	}

	public void setViewTypeOffset(int viewTypeOffset) {
		this.viewTypeOffset = viewTypeOffset;
	}

	protected int getViewTypeOffset() {
		return viewTypeOffset;
	}

	public void setShowBanner(boolean showBanner) {
	}

	/**
	 * Zero here, so the banner branch of getItemViewType() is reached only when a subclass returns
	 * a positive count.
	 */
	protected int getBannerRowCount() {
		return 0;
	}

	@Override
	public int getCount() {
		int cnt = 0;
		if (isStarted()) {
			// Math.max keeps at least one row. With no feed, loading, banner or offset rows the
			// count is 1, and that row is typed load-more because index 0 equals a feed row count
			// of 0. When isStarted() is false the count is 0.
			cnt = Math.max(1, getNumberOfFeedRow() + getLoadingRowCount() + getBannerRowCount() + getViewOffset());
		}
		return cnt;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; hasStableIds() keeps BaseAdapter's false, so the list does not
		// rely on these ids.
		return 0L;
	}

	@Override
	public int getItemViewType(int position) {

		int type;
		int index = position - getViewOffset();
		// BaseAdapter.isEmpty() tests getCount() == 0, so unless a subclass overrides it, this
		// branch applies only while isStarted() is false.
		if (isEmpty()) {
			type = VIEW_TYPE_EMPTY;
		} else if (index == 0 && getBannerRowCount() != 0) {
			type = VIEW_TYPE_BANNER;
		} else if (index - getBannerRowCount() == getNumberOfFeedRow()) {
			type = VIEW_TYPE_LOAD_MORE;
		} else {
			type = VIEW_TYPE_FEED;
		}
		return getViewTypeOffset() + type;
	}

	@Override
	public final int getViewTypeCount() {
		// Android requires every type from getItemViewType() to be below this count. Types here
		// reach offset + 3, inside offset + 5.
		return getViewTypeOffset() + 5;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The view may be requested before onActivityCreated(); initialize lazily
		if (!active) {
			onActivityCreated(parent.getContext());
			Log.w(FeedBaseAdapter.class.getSimpleName(),
					getClass().getSimpleName() + ("was bounded to a ListView before" + " onActivityCreated() had been called"));
		}
		if (convertView != null) {
			convertView.setClickable(true);
			convertView.setFocusable(true);
		}
		View result = null;
		// Type and index are taken with both offsets removed, to match the constants and the
		// subclass's feed indexing.
		int viewType = getItemViewType(position) - getViewTypeOffset();
		int index = position - getViewOffset();

		switch (viewType) {
		case VIEW_TYPE_EMPTY:
			result = viewHandler == null ? null : viewHandler.getEmptyView(convertView);
			break;
		case VIEW_TYPE_LOAD_MORE:
			result = loadMoreHelper.getLoadMoreView(parent.getContext(), convertView);
			break;
		case VIEW_TYPE_BANNER:
			// Banner rows reuse a full-width, wrap-height FrameLayout whose children are removed
			// before each bind.
			if (convertView == null) {
				convertView = new FrameLayout(parent.getContext());
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
			}
			View adView = null;
			((ViewGroup) convertView).removeAllViews();
			if (showBanner && (adView.getParent() != convertView)) {
				if (adView.getParent() != null) {
					((ViewGroup) adView.getParent()).removeView(adView);
				}
				((ViewGroup) convertView).addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
			}
			result = convertView;
			break;
		default:
			// The subclass receives a 0-based feed index with offset and banner rows removed.
			// Offset 0 and one banner row map position 3 to feed index 2.
			result = getFeedViewTypeView(index - getBannerRowCount(), convertView, parent);
			break;
		}

		return result;
	}

	@Override
	public boolean isEnabled(int position) {
		boolean enable;
		// Empty and load-more rows cannot be clicked or selected; any other type id falls back to
		// BaseAdapter's answer.
		switch (getItemViewType(position) - getViewTypeOffset()) {
		case VIEW_TYPE_EMPTY:
		case VIEW_TYPE_LOAD_MORE:
			enable = false;
			break;
		case VIEW_TYPE_FEED:
		case VIEW_TYPE_BANNER:
			enable = true;
			break;
		default:
			enable = super.isEnabled(position);
			break;
		}
		return enable;
	}

	/**
	 * Number of feed rows; the position right after them is the load-more row.
	 */
	abstract int getNumberOfFeedRow();

	/**
	 * Added to getCount(). Only the first row after the feed rows is typed load-more, so any
	 * further loading rows take the feed type.
	 */
	abstract int getLoadingRowCount();

	/**
	 * Builds the view for a 0-based feed index.
	 */
	abstract View getFeedViewTypeView(int position, View convertView, ViewGroup parent);

	/**
	 * Starts the next page and returns its request, which performLoadMore() stores so it can be
	 * cancelled later. A null return passes the null checks at the cancel sites.
	 */
	abstract JSONRequest onLoadMore();

	public final void stopLoading() {
		if (feedRequest != null) {
			feedRequest.cancel();
		}
	}

	public final void stopLoadingAndReset() {
		stopLoading();
		reset();
	}

	/**
	 * The null checks are needed because loadMoreHelper exists only between onActivityCreated()
	 * and onDestroy(), and loaderHelper only after first use. Subclasses reset their own state
	 * through onReset(), which runs last.
	 */
	public final void reset() {
		if (loadMoreHelper != null)
			loadMoreHelper.reset();
		if (loaderHelper != null) {
			loaderHelper.clear();
		}
		onReset();

	}

	/**
	 * Hook called last by reset(); empty here.
	 */
	void onReset() {

	}

	/**
	 * Host callbacks. Within this class only getEmptyView() is called, by getView() for the empty
	 * row, with the recycled view passed in.
	 */
	public interface ViewHandler {
		void onFeedItemClick(Feed data, int position);

		View getEmptyView(View convertView);
	}

	/**
	 * Built by onActivityCreated() and dropped by onDestroy(). getView() uses it for the load-more
	 * row and reset() resets it.
	 */
	LoadMoreAdapterViewHelper loadMoreHelper;
	FeedImageListener feedImageListener;
	ViewHandler viewHandler;
	Context context;
	LoaderManager loaderManager;

	/**
	 * FEED_LOAD_MAX_UNLIMITED (-1) means no cap; the value is only stored and returned here.
	 */
	int feedLoadMax = FEED_LOAD_MAX_UNLIMITED;
	AbsListView list;
	static final int FEED_LOAD_MAX_UNLIMITED = -1;

	/**
	 * Main-looper handler for adObserver; it stays null unless onActivityCreated() creates it.
	 */
	Handler handler = null;
	Observer adObserver = new Observer() {

		@Override
		public void update(Observable observable, final Object data) {
			// An Observable may notify on any thread, so the banner update is posted to the
			// handler's looper. The update is dropped while no handler exists.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateBannerRow();
					}
				});
			}
		}
	};

	/**
	 * Set by onActivityCreated() and cleared by onDestroyView(); read by getView(),
	 * isViewCreated() and the loader's isActive().
	 */
	private boolean active = false;

	boolean isViewCreated() {
		return active;
	}

	public void onActivityCreated(Context c) {

		if (adObserver == null) {
			handler = new Handler(c.getMainLooper());
		}
		active = true;
		// Each call builds a new helper, replacing the previous one along with its load-more
		// state.
		loadMoreHelper = new LoadMoreAdapterViewHelper(this) {
		};
	}

	public void onStart() {
	};

	/**
	 * Only clears the active flag. The helpers are kept until onDestroy().
	 */
	public void onDestroyView() {
		active = false;
	}

	public void onDestroy() {

		// Clearing and nulling lets the next getLoaderHelper() call build a fresh helper. Nulling
		// loadMoreHelper makes reset() skip it until onActivityCreated() runs again.
		if (loaderHelper != null) {
			loaderHelper.clear();
			loaderHelper = null;
		}
		feedImageListener = null;
		loadMoreHelper = null;
	};

	public boolean isStarted() {
		// Always true here, so getCount() never returns 0 unless a subclass overrides this.
		return true;
	};

	@Override
	public void performLoadMore() {
		// At most one load-more request is tracked: the previous one is cancelled before the next
		// is started.
		if (feedRequest != null) {
			feedRequest.cancel();
		}
		feedRequest = onLoadMore();
	}

	@Override
	public boolean isLoadMoreRow(int position) {
		return getItemViewType(position) - getViewTypeOffset() == VIEW_TYPE_LOAD_MORE;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public void onFeedStartLoading() {

	};

	public void setViewHandler(ViewHandler handler) {
		this.viewHandler = handler;
	}

	protected Context getContext() {
		return context;
	}

	public LoaderManager getSupportLoaderManager() {
		return loaderManager;
	}

	public int getFeedLoadMax() {
		return feedLoadMax;
	}

	public void setFeedLoadMax(int feedLoadMax) {
		this.feedLoadMax = feedLoadMax;
	}

	public abstract int getFeedLoadLimit();

	public final void clearImageCache() {
		getLoaderHelper().clear();
	};

	public void requestUpdateUI() {
		// Applies each pending bitmap once, then empties the map so later calls set nothing until
		// new entries are added.
		for (ImageView iv : imageViewBitmapMap.keySet()) {
			iv.setImageBitmap(imageViewBitmapMap.get(iv));
		}
		imageViewBitmapMap.clear();
	}

	public boolean shouldUpdateUI() {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int viewType = getItemViewType(position) - getViewTypeOffset();
		// Only feed rows are forwarded. With offset 1 and one banner row, position 4 reaches
		// onFeedItemClick() as feed index 2.
		if (viewType == VIEW_TYPE_FEED) {
			onFeedItemClick(view, position - getViewOffset() - getBannerRowCount());
		}
	}

	/**
	 * Hook for feed row clicks; empty here.
	 */
	void onFeedItemClick(View view, int position) {
	}

	public void setListView(AbsListView listView) {
		// Needed before deleteFeedViewInSingleColumn(), deleteFeedViewInGrid() and
		// updateBannerRow() can reach the list's children.
		this.list = listView;
	}

	AbsListView getListView() {
		return list;
	}

	private void updateBannerRow() {

		AbsListView lv = getListView();
		int index = 0;
		if (lv != null && index == lv.getFirstVisiblePosition()) {
			int type = getItemViewType(index) - getViewTypeOffset();
			if (type == VIEW_TYPE_BANNER) {
				int listIndex = index;
				View v = lv.getChildAt(listIndex);
			}
		}
	}

	/**
	 * firstViewIndex is an index among the list's current child views, not an adapter position.
	 * The view fades out while the child below slides up by the view's height, both after a 300 ms
	 * delay.
	 */
	protected void deleteFeedViewInSingleColumn(final int firstViewIndex) {
		final View view = getListView().getChildAt(firstViewIndex);
		final View viewBelow;
		if (getListView().getChildCount() > firstViewIndex) {
			viewBelow = getListView().getChildAt(firstViewIndex + 1);
		} else {
			viewBelow = null;

		}
		

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The list rebinds its rows from the current data. Alpha and translation are then
				// reset at once, because the list reuses these same child views for other rows.
				notifyDataSetChanged();
				// Restore animated values
				ObjectAnimator.ofFloat(view, "alpha", 1).setDuration(0).start();
				if (viewBelow != null) {
					// Restore animated values
					ObjectAnimator.ofFloat(viewBelow, "translationY", 0).setDuration(0).start();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0);
		AnimatorSet.Builder playBuilder = animatorSet.play(animator);
		if (viewBelow != null) {
			// Moving up by the full height closes the gap: a 240-pixel row gives the view below a
			// translationY of -240.
			int translationY = -view.getHeight();
			ObjectAnimator moveAnim = ObjectAnimator.ofFloat(viewBelow, "translationY", translationY);
			playBuilder.with(moveAnim);
		}
		animatorSet.setStartDelay(300);

		animatorSet.start();
	}

	/**
	 * rowIndex picks a child row of the list and cellIndex a cell inside it. If the row is not a
	 * ViewGroup or has too few cells, nothing is animated and the data set is not notified.
	 */
	protected void deleteFeedViewInGrid(final int rowIndex, final int cellIndex) {
		View v = getListView().getChildAt(rowIndex);
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			if (vg.getChildCount() > cellIndex) {
				final View view = vg.getChildAt(cellIndex);
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						notifyDataSetChanged();
						// Restore animated values
						ObjectAnimator.ofFloat(view, "alpha", 1).setDuration(0).start();
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0);
				animatorSet.play(animator);
				animatorSet.setStartDelay(300);
				animatorSet.start();
			}
		}
	}

}
