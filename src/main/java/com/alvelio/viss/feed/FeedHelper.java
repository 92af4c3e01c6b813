/*
 * Binds the feed menu's refresh, type and filter buttons, found in the activity's layout, to a
 * FeedHelperAdapter, and logs an analytics event for each type or filter click. onActivityCreate()
 * must run before setItemType() and onDestroy(), which use the buttons without null checks.
 * setItemTypeButtonEnabled() and setFilterButtonVisible() skip unbound buttons. The filter and
 * type buttons take turns: showing the filter button hides the type button.
 */
package com.alvelio.viss.feed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.nineoldandroids.animation.ObjectAnimator;
import com.alvelio.viss.R;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.Util;

class FeedHelper implements View.OnClickListener{

	private FeedHelperAdapter adapter;
	private ImageButton typeIb = null;
	private ImageButton filterIb = null;
	/**
	 * Kept so a visibility chosen before onActivityCreate() is applied there; only the filter
	 * value is reapplied at that point.
	 */
	int filterButtonVisibility = View.GONE;
	int  typeButtonVisibility = View.VISIBLE;
	
	
	void onActivityCreate(Activity activity) {
		View menu = activity.findViewById(R.id.FeedMenu);
		// The menu is hidden, but its buttons are still found and wired.
		menu.setVisibility(View.GONE); // Hide the menu
		ImageButton refreshIb = (ImageButton) menu.findViewById(R.id.imageButtonRefresh);
		refreshIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter != null) {
					adapter.onRefreshButtonClick();
				}
			}
		});
		
		typeIb = (ImageButton) menu.findViewById(R.id.imageButtonType);
		// The type and filter buttons share this listener, and onClick() tells them apart by
		// identity.
		typeIb.setOnClickListener(this);
		
		filterIb = (ImageButton) menu.findViewById(R.id.ImageButtonFilter);
		filterIb.setOnClickListener(this);
		filterIb.setVisibility(filterButtonVisibility);
	}

	public void onDestroy() {
		typeIb.setOnClickListener(null);
		typeIb = null;
		filterIb.setOnClickListener(null);
		filterIb = null;
	}

	@Override
	public void onClick(View v) {
		if (v == typeIb) {
			if (adapter != null) {
				adapter.onTypeButtonClick();
			}
			// Logged even when no adapter is set.
			Analytics.logEvent("Feed_Item_Type_Change");
		} else if (v == filterIb) {
			if (adapter != null) {
				adapter.onFilterButtonClick(v);
			}
			Analytics.logEvent("Feed Filter Click");
		}
	}
	
	public void setAdapter(FeedHelperAdapter adapter) {
		this.adapter = adapter;
	}

	interface FeedHelperAdapter {
		void onRefreshButtonClick();

		void onTypeButtonClick();

		void onFilterButtonClick(View v);
	}

	public void setItemType(Context context,String itemType) {
		typeIb.setImageResource(Util.getTagIconResource(context, itemType, "l", "white"));
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		adapter = null;
	}

	public void setItemTypeButtonEnabled(boolean enabled) {
		if (typeIb != null) {
			typeIb.setEnabled(enabled);
			// A zero-duration animator sets alpha at once, dimming a disabled button to 0.3.
			ObjectAnimator.ofFloat(typeIb, "alpha", enabled ? 1 : 0.3f).setDuration(0).start();
		}

	}

	public void setFilterButtonVisible(boolean visible) {
		filterButtonVisibility = visible ? View.VISIBLE : View.GONE;
		if (filterIb != null) {
			filterIb.setVisibility(filterButtonVisibility);
		}
		// INVISIBLE rather than GONE keeps the type button's space while the filter button is
		// shown.
		typeButtonVisibility = visible ? View.INVISIBLE : View.VISIBLE;
		if (typeIb != null) {
			typeIb.setVisibility(typeButtonVisibility);
		}
		

	}
}
