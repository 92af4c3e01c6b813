package com.alvelio.viss.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.helper.ActivityListAdapter;

/**
 * A titled list of activities. The subclass supplies the title and the adapter that loads the
 * activities page by page; the adapter is made once and kept across view recreation.
 */
public abstract class ActivityFragment extends ListFragment {

	private ActivityListAdapter adapter;

	abstract String getTitle();

	abstract ActivityListAdapter getActivityListAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_fragment, container, false);
		TextView titleTv = (TextView) v.findViewById(R.id.textViewTitle);
		titleTv.setText(getTitle());
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (adapter == null) {
			adapter = getActivityListAdapter();
		}
		adapter.onActivityCreated();
		setListAdapter(adapter);
		getListView().setOnItemClickListener(adapter);
	}

	@Override
	public void onDestroyView() {
		adapter.onDestroyView();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.onDestroy();
		}
	}
}
