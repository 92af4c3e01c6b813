/*
 * Runs a user search and lists the hits as rows of users and tags. handleSearch records the query
 * as a recent suggestion, resets results and images, cancels any search in flight and starts
 * SearchAsyncTask. That task calls ServiceRequest.search off the UI thread, appends the hits to
 * results, then starts ImageAsyncTask at the first new index to fill images with profile pictures,
 * refreshing the list after each entry. listAdapter renders rows by position from these two
 * index-aligned collections, which the UI and background threads share. Row taps go to the
 * SearchFragmentAdapter; follow toggles send a follow request and update the row's is_following
 * hint.
 */
package com.alvelio.viss.fragment;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.ServiceRequest;
import com.alvelio.viss.view.UserRowView;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search Fragment
 *
 */

public class SearchFragment extends Fragment {

	/**
	 * Host callback; receives the results entry of the tapped row.
	 */
	public interface SearchFragmentAdapter {
		public void onSearchResultSelected(JSONObject selected);
	}

	private TextView queryTv;
	private ImageButton searchIb;
	private ListView list;
	/**
	 * Kept so a newer search, or onDestroy, can cancel the one still running.
	 */
	private SearchAsyncTask task;
	private ImageAsyncTask imageTask;
	private ProgressDialog progress;

	private SearchFragmentAdapter adapter;

	/**
	 * Set from the "query" argument on the first onCreateView; once it is non-null, a recreated
	 * view does not rerun the search.
	 */
	private String query = null;
	/**
	 * One slot per entry of results, at the same index; a null slot means no picture or none
	 * downloaded yet, and the row then shows the default image.
	 */
	@SuppressWarnings("rawtypes")
	private Vector<Bitmap> images = new Vector();

	public void setAdapter(SearchFragmentAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here because SearchAsyncTask shows it when a search starts and dismisses it when
		// the response arrives.
		progress = new ProgressDialog(getActivity());
		progress.setMessage(getString(R.string.loading_message));
		progress.setCanceledOnTouchOutside(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_fragment, null);

		queryTv = (TextView) view.findViewById(R.id.textViewQuery);
		searchIb = (ImageButton) view.findViewById(R.id.imageButtonSearch);
		searchIb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onSearchRequested();
			}
		});

		list = (ListView) view.findViewById(R.id.ListViewSearch);
		list.setAdapter(listAdapter);

		// handle search via search dialog
		if (query == null) {
			Bundle args = getArguments();
			if (args != null) {
				query = args.getString("query");
				if (query != null && query.length() != 0) {
					handleSearch(query);
				}
			}
		}

		return view;
	}

	/**
	 * After this queryTv is null, so handleSearch may run only between onCreateView and
	 * onDestroyView.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		queryTv = null;
		searchIb.setImageBitmap(null);
		searchIb = null;
		list.setAdapter(null);
		list = null;
	}

	public void onStart() {
		super.onStart();
		// While the fragment is started the window resizes for the soft keyboard; onStop puts the
		// mode back to unspecified.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	public void onStop() {
		super.onStop();
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
	}

	/**
	 * keep all search results
	 */
	private JSONArray results = new JSONArray();

	/**
	 * Downloads result pictures in order on a background thread, writing each into the slot of
	 * images at the same index as its entry in results.
	 */
	@SuppressWarnings("unchecked")
	private class ImageAsyncTask extends AsyncTask<Integer, Integer, Void> {
		final ImageDownloader download = new ImageDownloader(getActivity());

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the loop, sizing images to match results; added slots
			// are null. An empty vector with 12 results grows to 12 null slots.
			images.setSize(results.length());
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// params[0] is the index of the first entry added by the latest search; cancellation
			// or a cleared images vector ends the loop early.
			for (int i = params[0];
				// if results changes while async tasking, current tasking
				// should be cancelled.
					i < results.length() && !isCancelled()
							&& i < images.size(); i++) {
				JSONObject json = results.optJSONObject(i);

				if (json != null) {
					String path = json.optString("social_profile_pic");
					if (path == null || path.length() == 0) {
						// No picture path: the slot is set to null and the row keeps the default
						// image.
						images.set(i, null);
					} else {
						Bitmap bitmap = download.syncDownload(path);
						// handleSearch can clear images while the picture downloads, and a later
						// search cancels this task, so the slot is checked again under the
						// vector's lock before it is set.
						synchronized (images) {
							if (!isCancelled() && i < images.size()) {
								images.set(i, bitmap);
							}
						}
					}
					// Sent after each non-null entry, with or without a picture, so
					// onProgressUpdate refreshes the list on the UI thread as slots fill.
					publishProgress();
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Listeners are attached only when a row is first inflated; they read the position from the
	 * view tag, which getView resets on every bind, so a recycled row acts on the entry it now
	 * shows.
	 */
	private BaseAdapter listAdapter = new BaseAdapter() {

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			UserRowView view = null;
			if (convertView != null && convertView instanceof UserRowView) {
				view = (UserRowView) convertView;
			} else {
				view = (UserRowView) getActivity().getLayoutInflater().inflate(
						R.layout.user_row_view, null);
				view.setOnFollowButtonClickedListener(new UserRowView.OnFollowButtonClickedListener() {

					@Override
					public void onFollowButtonClicked(final UserRowView view) {
						final boolean follow = view.isFollowButtonSelected();
						int index = (Integer) view.getTag();
						JSONObject selectedJSON = null;
						try {
							selectedJSON = results.getJSONObject(index);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (selectedJSON != null) {
							final String userId = selectedJSON.optString("_id");

							// send follow request right now
							(new Thread() {

								@Override
								public void run() {
									ServiceRequest.followUser(userId, follow);
								}
							}).start();

							// set "is_following" hint to reflect user action
							try {
								// Writing the hint into the cached entry makes the next bind of
								// this row, which reads is_following, show the user's choice.
								selectedJSON.put("is_following", follow);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							HashMap<String, Object> args = new HashMap<String, Object>();
							args.put("type", "Search");
							args.put("follow_or_unfollow", follow);
							Analytics.logEvent("Quick_Follow", args, false);
						}
					}
				});

				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// get search result by tag, report it to adapter
						int index = (Integer) v.getTag();
						JSONObject json = results.optJSONObject(index);
						if (json != null && adapter != null) {
							adapter.onSearchResultSelected(json);
						}
					}
				});
			}

			// init layout with contents
			JSONObject json = (JSONObject) getItem(position);
			view.initView(json.optString("name"));
			view.setTag(position);

			if (json.optString("result_type").equals("user")) {
				view.setMode(UserRowView.Mode.Follow);
				// A missing is_following reads as not following.
				view.setFollowButtonSelected(JPath.parse(json, "is_following",
						false));
				// show default image if not downloaded yet
				if (position < images.size()
						&& images.get(position) != null) {
					// Reached only when images already has a bitmap in this row's slot; images can
					// be shorter than results until the image task sizes it.
					view.setImage(images.get(position));
				} else {
					view.setImageResource(R.drawable.mine__profilepic_default);
				}
			} else {
				view.setMode(UserRowView.Mode.Normal);
				view.setImageResource(R.drawable.mine__activities_icon_tag);
			}
			return view;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return results.opt(position);
		}

		@Override
		public int getCount() {
			return results.length();
		}
	};

	/**
	 * Must run on the UI thread, since it touches views and AsyncTask.execute requires that
	 * thread.
	 */
	public void handleSearch(String query) {
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
				getActivity(), "com.alvelio.viss.SuggestionProvider", 1);
		suggestions.saveRecentQuery(query, null);

		// A new array rather than a cleared one; clearing images makes a running image loop fail
		// its next bound test.
		results = new JSONArray();
		images.clear();
		listAdapter.notifyDataSetChanged();
		queryTv.setText(query);
		// A task cancelled before it finishes gets onCancelled instead of onPostExecute, so its
		// hits are never appended.
		if (task != null) {
			task.cancel(true);
		}
		task = new SearchAsyncTask();
		task.execute(query);
	}

	class SearchAsyncTask extends AsyncTask<String, Void, JSONArray> {
		/**
		 * Carries the query as the parameter of the Search or Search_Missed analytics event.
		 */
		HashMap<String, String> map = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			if (!progress.isShowing()) {
				progress.show();
			}
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			map.put("Query", params[0]);
			return ServiceRequest.search(params[0]);
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			if (result != null && result.length() > 0) {
				// Length before appending, so the image task starts at the first new entry. After
				// handleSearch reset results this is 0; with 8 hits, slots 0 to 7 are downloaded.
				int cnt = results.length();
				for (int i = 0; i < result.length(); i++) {
					results.put(result.optJSONObject(i));
				}
				listAdapter.notifyDataSetChanged();

				// download image icons
				if (imageTask != null) {
					imageTask.cancel(true);
				}
				imageTask = new ImageAsyncTask();
				imageTask.execute(cnt);
				Analytics.logEvent("Search", map, false);
			} else {
				// A null or empty response counts as a missed search and starts no image task.
				Analytics.logEvent("Search_Missed", map, false);
			}
			if (progress.isShowing()) {
				progress.dismiss();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (task != null) {
			task.cancel(true);
		}
		if (imageTask != null) {
			imageTask.cancel(true);
		}
		if (progress != null) {
			progress.dismiss();
		}
		progress = null;
	}
}
