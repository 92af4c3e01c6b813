/*
 * Shows a grid of photos from a Facebook album (Graph API) or from Instagram (through
 * ServiceRequest), chosen by setType, and returns the tapped photo's URI as the activity result.
 * Pages are appended to one JSONArray. While more pages may exist, the adapter adds a trailing
 * load-more cell, and drawing that cell requests the next page. isGettingResults stops overlapping
 * requests. Thumbnails load through per-position loaders drawn from a LoaderHelper pool and one
 * shared callback.
 */
package com.alvelio.viss.imagepicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.alvelio.viss.R;
import com.alvelio.viss.account.FacebookManager;
import com.alvelio.viss.account.SimplePlatformManager;
import com.alvelio.viss.commons.DisplayUtil;
import com.alvelio.viss.loader.ImageAsyncTaskLoaderCallback;
import com.alvelio.viss.loader.LoaderHelper;
import com.alvelio.viss.util.ServiceRequest;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomAlbumFragment extends Fragment {

	public static final String EXTRA_PHOTO_URI = "photo";

	public static final String ARGUMENT_ALBUM_ID = "album_id";
	public static final int LOADER_MAX = 45;

	private GridView list;
	/**
	 * Accumulated photos, with Facebook entries rewritten to thumb/source keys. Its length is both
	 * the next page offset and the position of the load-more cell.
	 */
	private JSONArray results = new JSONArray();

	private ProgressDialog progress;

	private String albumId;

	private AlbumType type;

	LoaderHelper loaderPool;

	/**
	 * When true, getCount adds one load-more cell.
	 */
	public Boolean isThereMoreToLoad = true;
	/**
	 * Set in getResults and cleared only in onResultReturned after a non-empty page.
	 */
	public Boolean isGettingResults = false;

	/**
	 * Call before onActivityCreated; only Facebook is compared, so any other value, including
	 * null, takes the Instagram path.
	 */
	public void setType(AlbumType _type) {
		type = _type;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			albumId = args.getString(ARGUMENT_ALBUM_ID);
		}

		// Ties the pool's activity check to the fragment's attachment.
		loaderPool = new LoaderHelper(getLoaderManager()) {
			@Override
			public boolean isActive() {
				return isAdded();
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.simple_grid_view, null);

		// grid

		list = (GridView) view.findViewById(R.id.main_grid_view);
		// Columns are the screen width in dp divided by 80, rounded down: 1080 px at density 3 is
		// 360 dp, so 4.5 becomes 4 columns.
		float screenWidth = DisplayUtil.getDisplayWidth(getActivity());
		int numCol = (int) Math.floor(DisplayUtil.pxToDip(getActivity(),
				(int) screenWidth) /80f);
		list.setNumColumns(numCol);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index,
					long id) {
				JSONObject result = results.optJSONObject(index);
				// the trailing load-more cell has no photo
				if (result != null) {
					onPhotoSelected(result);
				}
			}
		});

		progress = new ProgressDialog(getActivity());
		progress.setMessage(getString(R.string.loading_longer));
		progress.setCanceledOnTouchOutside(false);

		// Reset whenever the view is created, so a new view starts paging from offset 0.
		results = new JSONArray();

		TextView title = (TextView) view.findViewById(R.id.main_title);
		title.setText(getString(R.string.pick_a_photo));

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getResults();
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
	}

	private getResultsAsyncTask task;

	public void getResults() {

		if (!isGettingResults) {
			isGettingResults = true;
			if (type == AlbumType.Facebook) {
				// Each page starts after the photos already listed.
				Bundle page = new Bundle();
				// Offset and limit are sent as strings in the request parameters.
				page.putString("offset", String.valueOf(results.length()));
				page.putString("limit", String.valueOf(getResources().getInteger(
						R.integer.album_request_limit)));
				new Request(
						Session.getActiveSession(), albumId + "/photos", page, HttpMethod.GET,
						new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								// A true result means a relogin was started; its adapter reports
								// the outcome, and a failed login is handled as an empty page.
								if (FacebookManager.reloginIfSessionExpired(
										getActivity(), response.getError(),
										new FacebookManager.FacebookLoginAdapter() {
											@Override
											public void onLogin(boolean success,
													Object obj,
													SimplePlatformManager.RequestCallback callback) {

												if (success)
													getResults();
												else
													onResultReturned(null);
											}
										})) {
									// relogin
								} else if (response.getError() == null) {
									// The photos arrive under the "data" property and are used
									// only when that value is a JSONArray.
									Object data = response.getGraphObject()
											.getProperty("data");
									if (data != null && data instanceof JSONArray) {
										JSONArray result = (JSONArray) data;
										onResultReturned(result);
									}
								} else {
									Log.d("Facebook Request", response
											.getError().getErrorMessage());
									onResultReturned(null);
								}
							}
						}).executeAsync();
			} else {
				task = new getResultsAsyncTask();
				task.execute();
			}
		}
	}

	/**
	 * Walks the images from last to first and returns the source of the first one over 120 px on
	 * both sides, or null. For widths 720, 320, 130 and 100 it skips 100 and returns the 130
	 * image.
	 */
	private static String getSuitableFacebookThumbURL(JSONObject picture) {
		JSONArray images = picture.optJSONArray("images");

		for (int i = images.length() - 1; i >= 0; i--) {
			JSONObject image = images.optJSONObject(i);
			int width = image.optInt("width");
			int height = image.optInt("height");
			if (width > 120 && height > 120) {
				return image.optString("source");
			}
		}
		return null;
	}

	/**
	 * Returns early once the fragment is detached. A page shorter than album_request_limit is the
	 * last one: with a limit of 25, a page of 10 clears isThereMoreToLoad and removes the
	 * load-more cell.
	 */
	public void onResultReturned(JSONArray result) {
		if (!isAdded()) {
			return;
		}
		if (result != null && result.length() > 0) {
			if (result.length() < getResources().getInteger(
					R.integer.album_request_limit)) {
				isThereMoreToLoad = false;
			}
			for (int i = 0; i < result.length(); i++) {
				JSONObject picture = result.optJSONObject(i);

				if (type == AlbumType.Facebook) {
					JSONObject json = new JSONObject();
					try {
						// Both album types then share the thumb and source keys that the adapter
						// and onPhotoSelected read.
						json.put("thumb", getSuitableFacebookThumbURL(picture));
						json.put("source", picture.optString("source"));
						picture = json;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				results.put(picture);
			}
			isGettingResults = false;
			listAdapter.notifyDataSetChanged();
		} else {
			// A failed or empty page ends paging, so the load-more cell and its spinner go.
			isThereMoreToLoad = false;
			listAdapter.notifyDataSetChanged();
			showMessage(getString(R.string.not_found));
		}

		if (progress.isShowing()) {
			progress.dismiss();
		}
	}

	/**
	 * Needs the fragment's view to contain a view with the message id.
	 */
	public void showMessage(final String value) {
		TextView textView = (TextView) getView().findViewById(R.id.message);
		textView.setText(value);
		textView.setVisibility(View.VISIBLE);
	}

	/**
	 * Cancels a running Instagram fetch and closes the dialog so neither outlives the fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (task != null) {
			task.cancel(true);
		}

		if (progress != null) {
			progress.dismiss();
		}
	}

	/**
	 * Fetches one Instagram page, using the current result count as the offset, behind the
	 * progress dialog.
	 */
	class getResultsAsyncTask extends AsyncTask<String, Void, JSONArray> {

		HashMap<String, String> map = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			if (!progress.isShowing()) {
				progress.show();
			}
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			// Reads results and resources on the background thread.
			return ServiceRequest.instagramPhotos(results.length(), getResources().getInteger(
					R.integer.album_request_limit));
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			onResultReturned(result);
		}

	}

	/**
	 * Parses the photo's source string into a Uri, returns it under EXTRA_PHOTO_URI, and closes
	 * the picker.
	 */
	public void onPhotoSelected(JSONObject result) {
		Intent data = new Intent();
		Uri photoUri = Uri.parse(result.optString("source"));
		data.putExtra(EXTRA_PHOTO_URI, photoUri);
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}
	
	/**
	 * Positions 0 to results.length()-1 are photos; the position equal to results.length() is the
	 * load-more cell.
	 */
	private BaseAdapter listAdapter = new BaseAdapter() {

		private static final int VIEW_TYPE_LOAD_MORE = 0;
		private static final int VIEW_TYPE_ITEM = 1;

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int viewType = getItemViewType(position);
			View view = null;

			if (viewType == VIEW_TYPE_ITEM) {
				view = convertView;
				if (view == null) {
					view = getActivity().getLayoutInflater().inflate(
							R.layout.thumb, null);

					ProgressBar loadingView = (ProgressBar) view
							.findViewById(R.id.loading);
					loadingView.setVisibility(View.GONE);
				}

				final ImageView thumb = (ImageView) view.findViewById(R.id.thumb);

				// Resets a recycled cell to the placeholder until its loader delivers a bitmap.
				thumb.setImageResource(R.drawable.item_default);

				Bundle animationBundle = new Bundle();
				animationBundle.putInt("position", position);

				// A single callback is created lazily and shared by every cell; setView binds each
				// thumbnail to its position.
				if (callback == null) {
					callback = new ImageAsyncTaskLoaderCallback(getActivity()) {

						@Override
						public void setImageResult(Loader<Bitmap> loader,
								Bitmap bitmap, View view) {
							// When the bound view is not an ImageView, the on-screen child is
							// found by its offset from the first visible position. With the first
							// visible cell at 12 and feedIndex 15, this is child 3, updated only
							// if the grid has more than 3 children.
							int feedIndex = getObjectId(loader);
							if (view != null && view instanceof ImageView) {
								((ImageView) view).setImageBitmap(bitmap);
							} else {
								int firstIndex = list.getFirstVisiblePosition();
								int childDataIndex = feedIndex - firstIndex;

								if (getItemViewType(feedIndex) == VIEW_TYPE_ITEM
										&& childDataIndex >= 0
										&& list.getChildCount() > childDataIndex) {
									View childView = list
											.getChildAt(childDataIndex);
									ImageView imageView = (ImageView) childView
											.findViewById(R.id.thumb);

									imageView.setImageBitmap(bitmap);
								}
							}
						}

						@Override
						public String getImageURL(int position, Bundle bundle) {
							JSONObject data = results.optJSONObject(position);
							if (data == null) {
								return null;
							}
							return data.optString("thumb");
						}

						@Override
						public void onLoadFinished(Loader<Bitmap> loader,
								Bitmap bitmap) {
							super.onLoadFinished(loader, bitmap);
							loaderPool.onLoaderFinished(loader);
						}
					};
				}

				callback.setView(thumb, position);
				// initLoader reuses an existing loader with the same id instead of starting a new
				// one.
				int id = loaderPool.putLoaderId(position);
				getLoaderManager().initLoader(id, animationBundle, callback);
			} else {
				view = convertView;
				if (view == null) {
					view = getActivity().getLayoutInflater().inflate(
							R.layout.thumb, null);
					ProgressBar loadingView = (ProgressBar) view
							.findViewById(R.id.loading);
					ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
					thumb.setVisibility(View.GONE);
					loadingView.setVisibility(View.VISIBLE);
				}

				// Drawing the load-more cell fetches the next page, except while results is empty,
				// since the first page comes from onActivityCreated. Otherwise the cell's spinner
				// and thumbnail are hidden.
				if (isThereMoreToLoad && results.length() != 0) {
					getResults();
				} else {
					ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
					thumb.setVisibility(View.GONE);
					ProgressBar loadingView = (ProgressBar) view.findViewById(R.id.loading);
					loadingView.setVisibility(View.GONE);
				}	
			}
			return view;
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return results.opt(position);
		}

		@Override
		public int getCount() {
			// 25 photos with more to load give 26 cells.
			return results.length() + (isThereMoreToLoad ? 1 : 0);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/***** Loader *****/

		ImageAsyncTaskLoaderCallback callback = null;

		@Override
		public int getItemViewType(int position) {
			return position==results.length() ? VIEW_TYPE_LOAD_MORE : VIEW_TYPE_ITEM;
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// update column in grid view after rotation
		list.postDelayed(new Runnable() {

			@Override
			public void run() {
				int dimen = DisplayUtil.dipToPx(getActivity(), 75);
				list.setNumColumns(list.getWidth() / dimen);
			}
		}, 100);
	}


	/**
	 * Set through setType before the first request.
	 */
	public enum AlbumType {
	    Facebook,
	    Instagram
	}
}
