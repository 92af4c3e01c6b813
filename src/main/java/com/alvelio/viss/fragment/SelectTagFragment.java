/*
 * Lets the user choose a tag type from a grid of icons and then a tag of that type. types is built
 * once from a resource array in onCreate; picking a grid item sets selectedTypeKey and, unless the
 * OnTagTypeSelectListener consumes the choice, showSearch swaps the grid for an edit box and a
 * suggestion list. Each edit clears suggestions, and 500 ms after the last keystroke a
 * SearchAsyncTask started on the UI thread replaces them with the server's hits. Choosing the
 * typed-text row, a suggestion or the done key hands a tag and selectedTypeKey to the
 * SelectTagViewAdapter, then the fragment resets to type selection, hides its view and pops the
 * back stack.
 */
package com.alvelio.viss.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.commons.DeviceUtil;
import com.alvelio.viss.commons.DisplayUtil;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.util.ServiceRequest;
import com.alvelio.viss.util.Util;
import com.alvelio.viss.view.UserRowView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tag Selector Fragment: lets the user pick a tag type and a tag
 *
 */
public class SelectTagFragment extends Fragment {

	/**
	 * Quiet time after the last edit before a search starts.
	 */
	private static final int SEARCH_DELAY_MS = 500;

	/**
	 * Boolean argument; only when it is true does the "all" type appear in the grid.
	 */
	public static final String ARGUMENT_SHOW_ALL = "show_all";

	/**
	 * tag is either a suggestion from the server or a new object holding only the typed name.
	 */
	public static interface SelectTagViewAdapter {
		public void onTagSelect(JSONObject tag, String tagTypeKey);
	}

	/**
	 * Returning true consumes the type choice, so the fragment stays in type selection instead of
	 * switching to search.
	 */
	public static interface OnTagTypeSelectListener {
		public boolean onTagTypeSelect(String key);
	}

	SelectTagViewAdapter adapter;

	private OnTagTypeSelectListener tagTypeListener;

	GridView grid;
	LinearLayout selectTypeContainerLl;
	EditText searchEt;
	ImageButton typeIb;
	ListView suggestionLv;
	View maskView;

	/**
	 * One object per shown type, each holding only "key".
	 */
	JSONArray types;

	/**
	 * Null until a grid item is tapped; passed along with every selected tag.
	 */
	String selectedTypeKey;

	/**
	 * Replaced, not edited, by each edit and each search response. In the suggestion list entry i
	 * sits at row i + 1, row 0 being the typed text.
	 */
	JSONArray suggestions = new JSONArray();

	// tag search
	SearchAsyncTask searchAsyncTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads resources and arguments, so arguments must be set before the fragment is created.
		types = getItemTypeArray();
	}

	/**
	 * search suggestions with searchKey and tagType, returns the suggestion
	 * that exactly matches searchKey and tagType, or null if none does
	 */
	private JSONObject getExactMatchTag(String searchKey) {
		if (suggestions != null) {
			for (int i = 0; i < suggestions.length(); i++) {
				String name = JPath.parse(suggestions,
						String.format("[%d]/name", i), "");
				// Suggestions are scanned in order; the first whose name equals the input and
				// whose type passes the tests below is returned.
				if (searchKey.equals(name)) {
					// if search for tags, tag types should match selected
					// tag
					// type key
					JSONArray tagTypes = JPath.parse(suggestions,
							String.format("[%d]/tag_types", i),
							new JSONArray());
					// A name match counts only if the entry's tag_types include selectedTypeKey.
					// With "place" selected, a "Paris" entry listing ["city","place"] matches, one
					// listing only ["city"] does not.
					boolean typeMatch = false;
					for (int j = 0; j < tagTypes.length(); j++) {
						String key = tagTypes.optString(j);
						if (key.equals(selectedTypeKey)) {
							typeMatch = true;
							break;
						}
					}
					// For the person type a user result also matches, even when its tag_types lack
					// "person".
					if ("person".equals(selectedTypeKey)) {
						// if is a person, result type is a user
						String resultType = JPath.parse(suggestions,
								String.format("[%d]/result_type", i), "");
						if ("user".equals(resultType)) {
							typeMatch = true;
						}
					}
					if (typeMatch) {
						return suggestions.optJSONObject(i);
					}
				}
			}
		}

		return null;
	}

	/**
	 * get tag from user input
	 * 
	 * @return the matching suggestion, else a new JSONObject holding the input
	 *         as name
	 */
	private JSONObject getInputTag() {
		String tagStr = searchEt.getText().toString();
		// An exact match reuses the server's object; otherwise the returned tag carries only name.
		JSONObject tag = getExactMatchTag(tagStr);
		if (tag == null) {
			tag = new JSONObject();
			try {
				tag.put("name", tagStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.select_tag_fragment, null);
		// init text area
		searchEt = (EditText) view.findViewById(R.id.EditTextSearchTag);
		searchEt.setVisibility(View.GONE);

		searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Handles both the IME done action and a hardware Enter; returning true marks the
				// key as handled.
				if (EditorInfo.IME_ACTION_DONE == actionId
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// pressed enter button, report selected tag to listener
					JSONObject tag = getInputTag();
					if (tag != null) {
						onTagSelected(tag);
					}
					return true;
				}

				return false;
			}
		});

		// real search feature
		searchEt.addTextChangedListener(new TextWatcher() {
			// One Timer thread per watcher; task is the pending delayed search, if any.
			Timer timer = new Timer();
			TimerTask task;
			// The timer fires on its own thread; the search is started on the UI thread.
			Handler handler = new Handler();

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// clear previous suggestions since editor changed
				suggestions = new JSONArray();
				// Stale hits are dropped at once, so the list never shows matches for older text.
				suggestionAdapter.notifyDataSetChanged();

				// if previous task not finished, cancel it
				if (task != null) {
					// Cancelling the pending task lets only the last edit within the delay start a
					// search. Typing "ab" quickly schedules "a", then cancels it and schedules
					// "ab", which runs 500 ms after "b".
					task.cancel();
				}
				final String text = s.toString();
				task = new TimerTask() {

					@Override
					public void run() {
						// The TimerTask runs on the timer thread; posting to the handler starts
						// the AsyncTask on the UI thread, where it must be executed.
						handler.post(new Runnable() {

							@Override
							public void run() {
								// A search still running is cancelled, so its onPostExecute never
								// overwrites newer suggestions.
								if (searchAsyncTask != null) {
									searchAsyncTask.cancel(true);
								}

								searchAsyncTask = new SearchAsyncTask();
								searchAsyncTask.execute(text);
							}
						});
					}
				};
				timer.schedule(task, SEARCH_DELAY_MS);
			}

		});

		typeIb = (ImageButton) view.findViewById(R.id.imageButtonType);
		typeIb.setVisibility(View.GONE);

		typeIb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSelectType();
			}
		});

		suggestionLv = (ListView) view.findViewById(R.id.ListViewTag);
		suggestionLv.setAdapter(suggestionAdapter);
		suggestionLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				JSONObject tag;
				// Row 0 is the typed text, resolved through getInputTag; other rows are offset by
				// one into suggestions.
				if (position == 0) {
					tag = getInputTag();
				} else {
					tag = suggestions.optJSONObject(position - 1);
				}

				if (tag != null) {
					onTagSelected(tag);
				}
			}

		});
		suggestionLv.setVisibility(View.GONE);
		suggestionLv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Dragging the list with a finger hides the soft keyboard.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					DeviceUtil.hideKeyboard(view, getActivity(), null);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// need gray-out mask while showing select type grid view
		maskView = view.findViewById(R.id.ItemTypeMask);
		maskView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a touch-down acts and is consumed; it hides the mask and pops the back
				// stack before returning.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					maskView.setVisibility(View.GONE);
					getFragmentManager().popBackStackImmediate();
					return true;
				}
				return false;
			}
		});

		// init search select type button
		selectTypeContainerLl = (LinearLayout) view
				.findViewById(R.id.ItemTypeContainer);

		grid = (GridView) view.findViewById(R.id.gridViewTagItemType);
		grid.setAdapter(itemTypeAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				JSONObject type = types.optJSONObject(position);
				if (type != null) {
					typeIb.setBackgroundResource(Util.getTagIconResource(
							getActivity(), type.optString("key"), "l", null));
					// Falls back to "other" when the entry has no key.
					selectedTypeKey = type.optString("key", "other");
				}

				// stops tag selection, or switch to search mode
				if (tagTypeListener == null
						|| !tagTypeListener.onTagTypeSelect(selectedTypeKey)) {
					// Reached when no listener is set or the listener returned false.
					showSearch();
				}
			}
		});
		return view;
	}

	/**
	 * Drops view references; showSearch, showSelectType and getInputTag use them, so none may run
	 * after this.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		grid.setAdapter(null);
		grid = null;
		selectTypeContainerLl = null;
		searchEt = null;
		typeIb.setImageDrawable(null);
		typeIb = null;
		suggestionLv.setAdapter(null);
		suggestionLv = null;
		maskView = null;
	}

	/**
	 * report selected tag to listener
	 * 
	 * @param tag
	 */
	private void onTagSelected(JSONObject tag) {
		// With no adapter the choice is dropped, but the fragment still resets and closes.
		if (adapter != null) {
			adapter.onTagSelect(tag, selectedTypeKey);
		}
		// after selected, back to type select view
		showSelectType();
		getView().setVisibility(View.GONE);
		getFragmentManager().popBackStackImmediate();
	}

	/**
	 * show editor and suggestions
	 */
	private void showSearch() {
		// INVISIBLE keeps the grid container's space in the layout, unlike GONE.
		selectTypeContainerLl.setVisibility(View.INVISIBLE);
		maskView.setVisibility(View.GONE);

		// init search EditText
		searchEt.setText("");
		searchEt.setVisibility(View.VISIBLE);
		typeIb.setVisibility(View.VISIBLE);

		// suggestion should be cleared when adjust type key
		suggestions = new JSONArray();
		// Suggestions for the previous type no longer apply once the type changes.
		suggestionAdapter.notifyDataSetChanged();

		suggestionLv.setVisibility(View.VISIBLE);
		searchEt.requestFocus();

		// show keyboard
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEt, 0, null);
	}

	/**
	 * Public so a host can return to the type grid; reverses showSearch and hides the keyboard.
	 */
	public void showSelectType() {
		searchEt.setVisibility(View.GONE);
		searchEt.clearFocus();
		suggestionLv.setVisibility(View.GONE);
		selectTypeContainerLl.setVisibility(View.VISIBLE);

		maskView.setVisibility(View.VISIBLE);
		typeIb.setVisibility(View.GONE);

		DeviceUtil.hideKeyboard(searchEt, getActivity(), null);
	}

	public SelectTagViewAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(SelectTagViewAdapter adapter) {
		this.adapter = adapter;
	}

	public void setOnTagTypeSelectListener(OnTagTypeSelectListener tagTypeListener) {
		this.tagTypeListener = tagTypeListener;
	}

	/**
	 * Each grid cell is a 35 dp square ImageView built in code and reused when recycled; a
	 * position with no type object gets no image.
	 */
	BaseAdapter itemTypeAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				ImageView iv = new ImageView(parent.getContext());
				final int size = DisplayUtil.dipToPx(getActivity(), 35);
				iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
				convertView = iv;
			}
			final JSONObject type = types.optJSONObject(position);
			if (type != null) {
				((ImageView) convertView)
						.setImageResource(Util.getTagIconResource(getActivity(),
								type.optString("key"), "l", null));
			} else {
				((ImageView) convertView).setImageBitmap(null);
			}

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return types.optJSONObject(position);
		}

		@Override
		public int getCount() {
			return types.length();
		}
	};

	/**
	 * Each resource key becomes {"key": key}; "all" is skipped unless the show_all argument is
	 * true.
	 */
	private JSONArray getItemTypeArray() {
		JSONArray array = new JSONArray();
		String[] keys = getResources().getStringArray(R.array.item_type_key);
		for (String key : keys) {
			if (key.equals("all")) {
				// never show "all" except show_all specified in bundle
				// arguments
				if (getArguments() == null
						|| !getArguments().getBoolean(ARGUMENT_SHOW_ALL)) {
					continue;
				}
			}
			JSONObject json = new JSONObject();
			try {
				json.put("key", key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The object has one field only if put succeeded, so a failed put adds nothing.
			if (json.length() == 1) {
				array.put(json);
			}
		}
		return array;
	}

	/**
	 * Suggestion rows reuse the user row layout in Normal mode with a transparent background.
	 */
	BaseAdapter suggestionAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserRowView view;
			if (convertView == null) {
				view = (UserRowView) getActivity().getLayoutInflater().inflate(
						R.layout.user_row_view, null);
				view.setMode(UserRowView.Mode.Normal);
				view.setBackgroundResource(android.R.color.transparent);
			} else {
				view = (UserRowView) convertView;
			}

			// Row 0 echoes the typed text with a "+ " prefix and no icon.
			if (position == 0) {
				String text = "+ " + searchEt.getText();
				view.initView(text);
				view.setImageVisibility(View.GONE);
			} else {
				JSONObject row = suggestions.optJSONObject(position - 1);

				if (row != null) {
					String text = row.optString("name");
					view.initView(text);
					// User results get the default profile picture, all others the tag icon.
					if (row.optString("result_type").equals("user")) {
						view.setImageResource(R.drawable.mine__profilepic_default);
					} else {
						view.setImageResource(R.drawable.mine__activities_icon_tag);
					}
					view.setImageVisibility(View.VISIBLE);
				}
			}
			return view;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return suggestions.optJSONObject(position);
		}

		// The count adds one for the typed-text row only when the edit box holds text.
		@Override
		public int getCount() {
			// extra "+search_text"
			return suggestions.length()
					+ (searchEt.getText().length() > 0 ? 1 : 0);
		}
	};

	class SearchAsyncTask extends AsyncTask<String, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(String... params) {
			JSONArray array = ServiceRequest.search(params[0]);
			return array;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			// A null response is treated as no suggestions; the array replaces suggestions
			// wholesale.
			JSONArray array = (result == null) ? new JSONArray() : result;
			suggestions = array;
			suggestionAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
