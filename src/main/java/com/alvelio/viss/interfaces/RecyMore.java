package com.alvelio.viss.interfaces;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.alvelio.viss.adapter.HeaderRecyclerViewAdapter;

/**
 * Pages a staggered grid by page number. Page 1 is loaded by the owner; reaching the end of the
 * list asks the callback for the next page, once per load, and only while every page so far came
 * back full (limit items each).
 */
public class RecyMore extends RecyclerView.OnScrollListener {

	public interface Callback {
		void onLoadMore(int page);
	}

	private Callback callback;
	private int limit;
	private int currentPage = 1;
	private boolean loadingMore = false;

	public RecyMore(Callback callback, int limit) {
		this.callback = callback;
		this.limit = limit;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);
		// dy is 0 when a layout changes the visible range, so a page that fits on screen still leads on
		if (dy < 0 || loadingMore
				|| !(recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager)) {
			return;
		}
		StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView
				.getLayoutManager();
		int itemCount = layoutManager.getItemCount();
		int lastVisible = -1;
		for (int position : layoutManager.findLastVisibleItemPositions(null)) {
			lastVisible = Math.max(lastVisible, position);
		}
		// the header and footer rows are not counted as loaded items
		int loaded = itemCount;
		if (recyclerView.getAdapter() instanceof HeaderRecyclerViewAdapter) {
			loaded = ((HeaderRecyclerViewAdapter) recyclerView.getAdapter()).getBasicItemCount();
		}
		if (lastVisible >= itemCount - 1 - layoutManager.getSpanCount()
				&& loaded >= currentPage * limit) {
			loadingMore = true;
			currentPage++;
			callback.onLoadMore(currentPage);
		}
	}

	public void setLoadingMore(boolean loadingMore) {
		this.loadingMore = loadingMore;
	}

	public void reset() {
		currentPage = 1;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}
}
