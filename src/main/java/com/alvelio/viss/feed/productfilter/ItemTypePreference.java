/*
 * Preference whose widget row holds four image buttons for item types, with the string stored
 * under the preference key marking one as selected. Binding looks up the buttons, routes their
 * clicks to this object and, when the stored value is one of four known keys, dims every button
 * and brightens the chosen one. Clicks pass on to one static listener set through
 * setOnItemTypeClickListener; this class writes no value itself.
 */
package com.alvelio.viss.feed.productfilter;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.nineoldandroids.animation.ObjectAnimator;
import com.alvelio.viss.R;

public class ItemTypePreference extends Preference implements View.OnClickListener {

	/**
	 * Static, so the last listener set serves every instance; while null, clicks are ignored.
	 */
	static View.OnClickListener listener = null;
	ImageButton watchesIb;
	ImageButton menLeatherIb;
	ImageButton womenLeatherIb;
	ImageButton jewelryIb;

	public ItemTypePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setWidgetLayoutResource(R.layout.product_filter_item_type_widget);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		watchesIb = (ImageButton) view.findViewById(R.id.imageButtonWatches);
		menLeatherIb = (ImageButton) view.findViewById(R.id.imageButtonMls);
		womenLeatherIb = (ImageButton) view.findViewById(R.id.imageButtonWLs);
		jewelryIb = (ImageButton) view.findViewById(R.id.imageButtonJewelry);

		watchesIb.setOnClickListener(this);
		womenLeatherIb.setOnClickListener(this);
		menLeatherIb.setOnClickListener(this);
		jewelryIb.setOnClickListener(this);
		// Null when nothing is stored, which matches no key and leaves every button's alpha
		// untouched.
		String selectedItemTypeKey = getSharedPreferences().getString(
				getKey(), null);
		// set the selected effect
		View v = null;
		if ("Watches".equals(selectedItemTypeKey)) {
			v = watchesIb;
		} else if ("MLs".equals(selectedItemTypeKey)) {
			v = menLeatherIb;
		} else if ("WLs".equals(selectedItemTypeKey)) {
			v = womenLeatherIb;
		} else if ("Jewelry".equals(selectedItemTypeKey)) {
			v = jewelryIb;
		}
		if (v != null) {
			// Zero-duration animations set alpha at once: 0.3 on all four, then 1 on the match, so
			// this order matters.
			ObjectAnimator.ofFloat(watchesIb, "alpha", new float[] { 0.3f })
					.setDuration(0).start();
			ObjectAnimator
					.ofFloat(womenLeatherIb, "alpha", new float[] { 0.3f })
					.setDuration(0).start();
			ObjectAnimator.ofFloat(menLeatherIb, "alpha", new float[] { 0.3f })
					.setDuration(0).start();
			ObjectAnimator.ofFloat(jewelryIb, "alpha", new float[] { 0.3f })
					.setDuration(0).start();
			ObjectAnimator.ofFloat(v, "alpha", new float[] { 1 })
					.setDuration(0).start();
		}
	}

	public static void setOnItemTypeClickListener(View.OnClickListener listener) {
		ItemTypePreference.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if(listener!=null)
			listener.onClick(v);
		
	}

}
