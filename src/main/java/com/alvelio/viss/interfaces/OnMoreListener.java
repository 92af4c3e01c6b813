/*
 * Declares one callback method that receives three int arguments and returns nothing.
 */
package com.alvelio.viss.interfaces;

public interface OnMoreListener {
	void onMoreAsked(int numberOfItems, int numberBeforeMore,
			int currentItemPos);
}
