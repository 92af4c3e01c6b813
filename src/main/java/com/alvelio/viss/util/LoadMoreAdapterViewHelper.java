package com.alvelio.viss.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.WrapperListAdapter;

/**
 * Drives paging for a list adapter. Showing the load-more row asks the adapter for the next page
 * once; endUpdate() refreshes the list and arms the row for the next page.
 */
public class LoadMoreAdapterViewHelper {

	public interface LoadMoreListAdapter {
		void performLoadMore();

		boolean isLoadMoreRow(int position);
	}

	private static final Object LOAD_MORE_TAG = new Object();

	private final LoadMoreListAdapter adapter;
	private boolean loading = false;
	private boolean visible = true;
	private View indicator;

	public LoadMoreAdapterViewHelper(LoadMoreListAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Returns the load-more row, reusing convertView when it is one. While no page is pending,
	 * the adapter is asked for the next one.
	 */
	public View getLoadMoreView(Context context, View convertView) {
		View view = convertView;
		if (view == null || view.getTag() != LOAD_MORE_TAG) {
			FrameLayout row = new FrameLayout(context);
			int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
			row.setPadding(padding, padding, padding, padding);
			row.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			row.setTag(LOAD_MORE_TAG);
			view = row;
		}
		indicator = ((FrameLayout) view).getChildAt(0);
		applyVisibility();
		if (!loading) {
			loading = true;
			adapter.performLoadMore();
		}
		return view;
	}

	/**
	 * Marks the start of a data change on the list. The refresh happens in endUpdate().
	 */
	public void beginUpdate(AbsListView listView) {
	}

	/**
	 * Refreshes the list's adapter and lets the load-more row ask for the next page.
	 */
	public void endUpdate(AbsListView listView) {
		loading = false;
		Adapter listAdapter = listView == null ? null : listView.getAdapter();
		if (listAdapter instanceof WrapperListAdapter) {
			listAdapter = ((WrapperListAdapter) listAdapter).getWrappedAdapter();
		}
		if (listAdapter instanceof BaseAdapter) {
			((BaseAdapter) listAdapter).notifyDataSetChanged();
		} else if (adapter instanceof BaseAdapter) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	/**
	 * Forgets a pending page, so the next showing of the row asks again.
	 */
	public void reset() {
		loading = false;
	}

	/**
	 * Shows or hides the progress indicator of the row. Paging goes on either way.
	 */
	public void setVisibility(boolean visible) {
		this.visible = visible;
		applyVisibility();
	}

	private void applyVisibility() {
		if (indicator != null) {
			indicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
