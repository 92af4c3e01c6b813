package com.alvelio.viss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alvelio.viss.R;

/**
 * A placeholder layout with a find-friend button whose clicks go to an optional EmptyViewAdapter.
 * The button's listener and visibility are applied when the view is attached to a window. Before
 * that, setFindFriendButtonVisible only stores the flag, and onAttachedToWindow applies it.
 */
public class EmptyView extends LinearLayout {

	public interface EmptyViewAdapter {
		void onFindFriendButtonClick(View view);
	}
	
	EmptyViewAdapter adapter;
	boolean findFriendButtonVisible = true;
	boolean attached = false;
	public EmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public static final EmptyView inflateInto(Context context, ViewGroup parent) {
		
		// The root of R.layout.empty_view must be an EmptyView for this cast. Inflating with
		// attachToRoot false and then calling addView returns the EmptyView itself rather than the
		// parent.
		EmptyView view = (EmptyView) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.empty_view, parent, false);
		if(parent != null) {
			parent.addView(view);
		}
		return view;
	}

	public void setAdapter(EmptyViewAdapter adapter) {
		this.adapter = adapter;
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		findViewById(R.id.buttonFindFriend).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The adapter is read at click time, so setAdapter may be called before or after
				// attachment.
				if (adapter != null) {
					adapter.onFindFriendButtonClick(v);
				}
			}
		});
		findViewById(R.id.buttonFindFriend).setVisibility(findFriendButtonVisible ? View.VISIBLE : View.GONE);
		
	}
	
	public void setFindFriendButtonVisible(boolean value) {
		findFriendButtonVisible = value;
		if(attached) {
			findViewById(R.id.buttonFindFriend).setVisibility(findFriendButtonVisible ? View.VISIBLE : View.GONE);
		}
	}
	
}
