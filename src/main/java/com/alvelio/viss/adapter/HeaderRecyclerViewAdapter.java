/*
 * Lays out adapter positions as an optional header, then the subclass's basic items, then an
 * optional footer. getItemViewType classifies a position, onCreateViewHolder routes on the
 * returned type, and onBindViewHolder removes the header offset before calling
 * onBindBasicItemView. useHeader and useFooter are asked on every call, so a change in their
 * answer shifts every position from then on.
 */
package com.alvelio.viss.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * RecyclerView adapter with an optional header row before the items and an optional footer row
 * after them. Subclasses see item positions as indexes into their own data, without the header.
 */
public abstract class HeaderRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	// kept apart from the types subclasses return for their items
	private static final int TYPE_HEADER = Integer.MIN_VALUE;
	/**
	 * Subclass item types must differ from these two values, or their rows would be routed to the
	 * header or footer holders.
	 */
	private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

	public abstract boolean useHeader();

	public abstract RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType);

	public abstract void onBindHeaderView(RecyclerView.ViewHolder holder, int position);

	public abstract boolean useFooter();

	public abstract RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType);

	public abstract void onBindFooterView(RecyclerView.ViewHolder holder, int position);

	public abstract RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType);

	public abstract void onBindBasicItemView(RecyclerView.ViewHolder holder, int position);

	public abstract int getBasicItemCount();

	public abstract int getBasicItemType(int position);

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_HEADER) {
			return onCreateHeaderViewHolder(parent, viewType);
		} else if (viewType == TYPE_FOOTER) {
			return onCreateFooterViewHolder(parent, viewType);
		}
		return onCreateBasicItemViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int type = getItemViewType(position);
		if (type == TYPE_HEADER) {
			// Header and footer binders get the raw adapter position, not an item index.
			onBindHeaderView(holder, position);
		} else if (type == TYPE_FOOTER) {
			onBindFooterView(holder, position);
		} else {
			onBindBasicItemView(holder, position - (useHeader() ? 1 : 0));
		}
	}

	@Override
	public int getItemCount() {
		int count = getBasicItemCount();
		if (useHeader()) {
			count++;
		}
		if (useFooter()) {
			count++;
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		if (useHeader() && position == 0) {
			return TYPE_HEADER;
		}
		// For example, with a header, three items and a footer the count is 5: position 0 is the
		// header, 4 is the footer, and 2 maps to item index 1.
		if (useFooter() && position == getItemCount() - 1) {
			return TYPE_FOOTER;
		}
		return getBasicItemType(position - (useHeader() ? 1 : 0));
	}
}
