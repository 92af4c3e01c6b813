/*
 * Shows a horizontal strip of magazine tabs above a staggered grid of entries for the selected
 * tab, fetching entries one page at a time through Magazine.requestMagazine. initialUIComponents
 * first looks up the views, then init builds both adapters, attaches a RecyMore scroll listener,
 * shows a banner ad and loads page 1 of the first tab. A tab click cancels the pending request,
 * clears the shared magazines list, resets paging and loads page 1 of that tab, while onLoadMore
 * fetches later pages for the current tab. Each response is appended to magazines, which sets the
 * stop-load flag, the page counter and whether the list or the empty view shows. Tapping an entry
 * opens a detail fragment carrying that entry's JSON.
 */
package com.alvelio.viss.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.alvelio.viss.R;
import com.alvelio.viss.activity.MagazineActivity;
import com.alvelio.viss.adapter.MagazineAdapter_RecyclerView;
import com.alvelio.viss.adapter.MagazineTabAdapter;
import com.alvelio.viss.ads.AdHelper;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.interfaces.RecyMore;
import com.alvelio.viss.model.Magazine;
import com.alvelio.viss.model.MagazineTab;
import com.alvelio.viss.widget.MyLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MagazineFragment extends BaseSupportFragment implements
		MagazineTabAdapter.ViewHolderClicks, RecyMore.Callback,
		MagazineAdapter_RecyclerView.OnItemClickListener {
	public static final String CATEGORY = "Magazine";
	private RecyclerView magazine_listView;
	private RecyclerView magazine_tab_recyclerview;

	private TextView empty_view;
	/**
	 * The same list object is handed to the adapter, filled by the request callback, cleared on
	 * tab change and indexed by onItemClick, so adapter positions must match its order.
	 */
	public List<Magazine> magazines = new ArrayList<Magazine>();
	/**
	 * Column counts for the grid: one column in portrait, three in landscape, applied at creation
	 * and again on rotation.
	 */
	public static final int PORTRAIT_SPANCOUNT = 1;
	public static final int LANDSCAPE_SPANCOUNT = 3;
	private StaggeredGridLayoutManager layoutManager;
	private MyLinearLayoutManager tabLayoutManager;

	private JSONRequest jsonRequest;
	private RecyMore mRecyMore;

	private MagazineAdapter_RecyclerView magazineAdapter;
	private MagazineTabAdapter magazineTabAdapter;
	private MagazineTab tab;
	/**
	 * Page size sent with every request and given to RecyMore; a posts array with fewer entries
	 * than this, e.g. 4 < 9, ends further loading.
	 */
	public static final int LIMIT = 9;
	private List<MagazineTab> tabs;

	private AlertDialog.Builder builder;
	private AlertDialog dialog;

	private int type = 0;
	private PublisherAdView adView;
	private LinearLayout banner_container;

	@Override
	protected int getContentView() {
		return R.layout.fragment_magazine;
	}

	public MagazineFragment() {

	}

	@Override
	protected void initialUIComponents(View view) {
		System.err.println(":::::initialUIComponents:::::");
		initView(view);
		init();
	}

	private void initView(View view) {
		banner_container = (LinearLayout) view
				.findViewById(R.id.banner_container);
		magazine_tab_recyclerview = (RecyclerView) view
				.findViewById(R.id.magazine_tab_recyclerview);

		magazine_listView = (RecyclerView) view
				.findViewById(R.id.magazine_listView);
		empty_view = (TextView) view.findViewById(R.id.empty_view);

		// set item animator to DefaultAnimator
		magazine_listView.setItemAnimator(new DefaultItemAnimator());
		magazine_tab_recyclerview.setItemAnimator(new DefaultItemAnimator());
		// Any orientation other than portrait or landscape, or a missing activity, leaves
		// layoutManager unassigned here.
		if (getActivity() != null) {
			Configuration configuration = getActivity().getResources()
					.getConfiguration();
			int ori = configuration.orientation;
			if (ori == Configuration.ORIENTATION_PORTRAIT) {
				layoutManager = new StaggeredGridLayoutManager(PORTRAIT_SPANCOUNT,
						StaggeredGridLayoutManager.VERTICAL);
			} else if (ori == Configuration.ORIENTATION_LANDSCAPE) {
				layoutManager = new StaggeredGridLayoutManager(LANDSCAPE_SPANCOUNT,
						StaggeredGridLayoutManager.VERTICAL);

			}
		}

		tabLayoutManager = new MyLinearLayoutManager(getActivity(),
				LinearLayoutManager.HORIZONTAL, false);
		tabLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

		magazine_tab_recyclerview.setHasFixedSize(true);
		magazine_tab_recyclerview.setLayoutManager(tabLayoutManager);

		magazine_listView.setLayoutManager(layoutManager);

	}

	private void init() {
		tabs = MagazineActivity.getMagazineTab(getActivity());
		magazineTabAdapter = new MagazineTabAdapter(getActivity(), tabs);
		magazineTabAdapter.setOnItemClickListener(this);
		magazine_tab_recyclerview.setAdapter(magazineTabAdapter);
		// RecyMore gets this fragment as its callback and LIMIT as page size; as the scroll
		// listener it drives onLoadMore with page numbers.
		mRecyMore = new RecyMore(this, LIMIT);
		magazine_listView.setOnScrollListener(mRecyMore);
		magazineAdapter = new MagazineAdapter_RecyclerView(getActivity(),
				magazines);
		magazineAdapter.setOnItemClickListener(this);
		magazineAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

			public void onChanged() {
				super.onChanged();
			};

			public void onItemRangeChanged(int positionStart, int itemCount) {
				super.onItemRangeChanged(positionStart, itemCount);
			};

			public void onItemRangeInserted(int positionStart, int itemCount) {
				super.onItemRangeInserted(positionStart, itemCount);
			};

			public void onItemRangeMoved(int fromPosition, int toPosition,
					int itemCount) {
				super.onItemRangeMoved(fromPosition, toPosition, itemCount);
			};

			public void onItemRangeRemoved(int positionStart, int itemCount) {
				super.onItemRangeRemoved(positionStart, itemCount);
			};
		});
		magazine_listView.setAdapter(magazineAdapter);

		// The banner view is kept so onConfigurationChanged can reapply its size after rotation.
		adView = AdHelper.getInstance().displayBannerAd(getActivity(),
				banner_container, CATEGORY);

		// With no tabs nothing is requested and the list and empty views keep their layout
		// visibility.
		if (tabs != null && tabs.size() > 0) {
			magazines.clear();
			magazineAdapter.setStopLoad(false);
			tab = tabs.get(0);
			int page = 1;
			if (mRecyMore != null) {
				mRecyMore.setLoadingMore(false);
				// Paging is reset before the first page so later onLoadMore calls count from page
				// 1.
				mRecyMore.reset();
			}
			magazine_listView.setVisibility(View.VISIBLE);
			empty_view.setVisibility(View.GONE);
			loadMagazine(tab.getAction(), tab.getCategory(), page, LIMIT);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * The stop flag is cleared before each request, and the request is stored so onTabClick can
	 * cancel it; the callback below handles a non-empty list, a "false" status, a raw posts array,
	 * or any other empty result.
	 */
	public void loadMagazine(String action, String category, int page, int limit) {

		if (magazineAdapter != null) {
			magazineAdapter.setStopLoad(false);
		}
		jsonRequest = Magazine.requestMagazine(action, category, page, limit,
				new Magazine.MagazineListCallback() {
					@Override
					public void onComplete(List<Magazine> list,
							JSONResult jsonResult, JSONRequest request) {
						boolean error = false;
						if (list != null && list.size() > 0) {
							// A non-empty result is appended to the list the adapter holds.
							magazines.addAll(list);
						} else {
							// A "false" status only stops further loading; the page counter is
							// left unchanged and no dialog is shown.
							if (jsonResult != null
									&& jsonResult.getJSONObject()
											.optString("status").equals("false")) {
								if (magazineAdapter != null)
									magazineAdapter.setStopLoad(true);
							} else if (jsonResult != null
									&& jsonResult.getJSONObject().has("posts")
									&& !jsonResult.hasError()
									&& !jsonResult.getJSONObject()
											.optString("status").equals("false")) {
								// Here the parsed list was empty but the response still holds a
								// posts array, so each element is converted with getObject and
								// added to the adapter directly.
								Object obj = jsonResult.getJSONObject().opt(
										"posts");

								if (obj != null && obj instanceof JSONArray) {
									JSONArray jsonArray = (JSONArray) obj;
									for (int i = 0; i < jsonArray.length(); i++) {
										Magazine magazine = getObject(jsonArray
												.optJSONObject(i));
										magazineAdapter.addItem(magazine);

									}
									if (jsonArray != null
											&& jsonArray.length() < LIMIT) {
										if (magazineAdapter != null) {
											magazineAdapter.setStopLoad(true);
										}
									}
								}

							} else {
								// Any other empty result stops loading and rolls the page counter
								// back, e.g. page 3 becomes 2, so the same page is requested
								// again; at page 1 the counter is reset instead.
								if (magazineAdapter != null) {
									magazineAdapter.setStopLoad(true);
								}
								if (mRecyMore != null) {
									if (mRecyMore.getCurrentPage() > 1) {
										mRecyMore.setCurrentPage(mRecyMore
												.getCurrentPage() - 1);

									} else {
										mRecyMore.reset();
									}

								}
								// The dialog is only shown when earlier entries are on screen;
								// error then keeps loadingMore set until the dialog's cancel
								// listener clears it.
								if (magazines != null && magazines.size() > 0) {
									error = true;
									showErrorDialog();
								}
							}
						}

						// stop the loading animation
						if (mRecyMore != null && !error)
							mRecyMore.setLoadingMore(false);

						// loading visibilities
						if (magazines != null && magazines.size() > 0) {
							// The list shows whenever magazines holds at least one entry;
							// otherwise the empty view replaces it.
							magazine_listView.setVisibility(View.VISIBLE);
							empty_view.setVisibility(View.GONE);
						} else {
							magazine_listView.setVisibility(View.GONE);
							empty_view.setVisibility(View.VISIBLE);
						}

						magazineAdapter.notifyDataSetChanged();
					}
				});

	}

	@Override
	public void onTabClick(View v) {
		// The tab view's tag holds its position as an Integer, which indexes tabs.
		if (v != null && v.getTag() != null) {
			int position = (Integer) v.getTag();

			if (tabs != null && tabs.size() > 0) {
				if (jsonRequest != null) {
					// Cancelling first keeps a late response for the previous tab from appending
					// to the list cleared below.
					jsonRequest.cancel();
					jsonRequest = null;
				}
				this.magazines.clear();
				magazineAdapter.setStopLoad(false);
				magazineAdapter.update(magazines);
				magazineAdapter.notifyDataSetChanged();
				this.type = position;
				int page = 1;
				if (mRecyMore != null) {
					mRecyMore.setLoadingMore(false);
					mRecyMore.reset();
				}
				tab = tabs.get(position);
				magazine_listView.setVisibility(View.VISIBLE);
				empty_view.setVisibility(View.GONE);
				loadMagazine(tab.getAction(), tab.getCategory(), page,
						LIMIT);
			}

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		try {
			// Only the span count changes on rotation; the same layout manager is set again so the
			// grid relayouts. Any exception, such as from an unassigned layoutManager, is printed
			// and swallowed so super still runs.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				layoutManager.setSpanCount(LANDSCAPE_SPANCOUNT);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				layoutManager.setSpanCount(PORTRAIT_SPANCOUNT);
			}
			magazine_listView.setLayoutManager(layoutManager);

			if (adView != null && getActivity() != null) {
				// The banner's current size is set again so the ad view relayouts for the new
				// orientation.
				AdSize adsize = adView.getAdSize();
				adView.setAdSizes(adsize);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLoadMore(int page) {
		// Load-more requests that arrive before any tab is selected are ignored.
		if (tab != null)
			loadMagazine(tab.getAction(), tab.getCategory(), page, LIMIT);
	}

	@Override
	public void onItemClick(View v, int position) {
		MagazineDetailFragment fragment = new MagazineDetailFragment();
		fragment.setFragmentController(fragmentController);
		Bundle bundle = new Bundle();
		// The detail fragment gets the entry's full JSON as a string under "magazine_post";
		// position must be a valid index into magazines.
		bundle.putString("magazine_post", magazines.get(position)
				.getJSONObject().toString());
		fragment.setArguments(bundle);
		transaction(R.id.container, this, fragment, true);
	}

	private void showErrorDialog() {
		// The builder is created once and reused, so its title, button and cancel listener are set
		// only on the first call.
		if (builder == null) {
			builder = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.no_item_found)
					.setCancelable(true)
					.setPositiveButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (mRecyMore != null)
								mRecyMore.setLoadingMore(false);
						}
					});
		}
		if (builder != null) {
			// Any dialog still showing is cancelled before a new one opens, so at most one is
			// visible; cancelling also runs the listener that clears loadingMore.
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
				dialog = null;
			}
			dialog = builder.create();
			dialog.show();
		}

	}
}
