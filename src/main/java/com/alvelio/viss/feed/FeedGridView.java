/*
 * RelativeLayout built from the feed_view layout. inflateInto() inflates without attaching, then
 * adds the result to rootView only when one is given.
 */
package com.alvelio.viss.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alvelio.viss.R;

public class FeedGridView extends RelativeLayout {

	public FeedGridView(Context context,AttributeSet attrs){
		super(context, attrs);
	}
	public static final FeedGridView inflateInto(Context context,ViewGroup rootView){
		View view=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.feed_view, rootView,false);
		if(rootView!=null){
			rootView.addView(view);
		}
		// The cast needs feed_view's root element to be a FeedGridView. With a null rootView, the
		// view is returned unattached.
		return (FeedGridView) view;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
