package com.alvelio.viss.commons;

import android.view.ViewGroup;
import android.widget.AdapterView;

public class AdapterViewUtil {

	/**
	 * refreshes view corresponding to a second adapter position (0 based) on
	 * the visible list only. Does nothing if that row is not visible.
	 * 
	 * @param listView
	 * @param firstAdapterPosition
	 * @param secondAdapterPosition
	 */
	public static void updateRow(AdapterView<?> listView, int firstAdapterPosition, int secondAdapterPosition) {
		// -1 means there is no position, so nothing is refreshed.
		if (firstAdapterPosition == -1) {
			return;
		}

		// Adapter positions map to child indices relative to the first visible row. For example,
		// position 12 with first visible 10 gives child 2.
		ViewGroup thisView = (ViewGroup) listView.getChildAt(firstAdapterPosition - listView.getFirstVisiblePosition());
		if (thisView == null) { // not in view
			return;
		}

		thisView.removeAllViews();
		if (firstAdapterPosition < listView.getAdapter().getCount() && listView.getAdapter().getView(secondAdapterPosition, null, thisView) != null) {
			thisView.addView(listView.getAdapter().getView(secondAdapterPosition, null, thisView));
		}
		thisView.requestLayout();
	}
}
