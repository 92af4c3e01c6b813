/*
 * Shows one feed of posts or products in a pull-to-refresh staggered grid, where the feed source
 * is set by the current load command: a scope, a channel or a merchant. setCommand, setScope,
 * setChannel and setMerchant replace that command, tell the helper on scope changes and notify
 * observers through commandChangeObservable. getFeedAdapter picks the product adapter for a
 * merchant command in product mode and the post adapter otherwise, then binds it to the grid. The
 * adapters call back through requestFeed, requestFeedStart and requestFeedComplete, which log
 * analytics, fetch pages and switch between the grid and the empty text. A toolbar spinner from
 * the host activity lists scope titles supplied by the helper, and the helper can reject a
 * selection. onActivityCreated must run after the view is inflated because it looks up the grid,
 * banner, progress bar and empty text there.
 */
package com.alvelio.viss.feed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.alvelio.viss.AppData;
import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.activity.BaseActivity;
import com.alvelio.viss.ads.AdHelper;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.model.Channel;
import com.alvelio.viss.model.Feed;
import com.alvelio.viss.model.User;
import com.alvelio.viss.product.model.Product;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.view.EmptyView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedListFragment extends Fragment
        implements ProductFeedBaseAdapter.ProductFeedRequestHandler,
        PostFeedBaseAdapter.FeedRequestHandler,
        FeedFragmentItem,
        EmptyView.EmptyViewAdapter
{
    /**
     * Argument key read in onCreate, whose value becomes the scope of the first scope command; if
     * arguments are present but lack this key, onCreate throws.
     */
    public static final String EXTRA_SORT_BY = "sort_by";

    /**
     * Optional collaborator; while null there are no scope titles, no selection veto and no
     * scope-change callbacks.
     */
    FeedListFragmentHelper helper = null;
    /**
     * notifyObservers calls setChanged first, so it reaches observers without a prior
     * setChanged call on every command change.
     */
    private Observable commandChangeObservable = new Observable() {
        public boolean hasChanged() { return true;}
        public void notifyObservers(Object data) { setChanged(); super.notifyObservers(data);}
    };
    /**
     * Must be non-null before onStart, getFeedAdapter, setChannel or setItemType, which
     * dereference it unchecked; onCreate sets it only when arguments are given, otherwise
     * setCommand or setCurrentCommand must.
     */
    public Feed.FeedLoadCommand currentCommand;

    /**
     * Stays -1 until setTitleSpinnerPage runs or onDestroy records the spinner's selected
     * position.
     */
    int currentPage = -1;

    private StaggeredGridView gridView;
    private SwipeRefreshLayout swipyRefreshLayout;

    Spinner scopeSpinner = null;
    ProgressBar progressBar = null;
    private ScopeSpinnerAdapter scopeAdapter;
    OnScopeItemSelectedListener scopeListener = null;

    /**
     * Supplies the grid's empty view and forwards item taps to the outside click listener.
     */
    FeedBaseAdapter.ViewHandler viewHandler = new FeedBaseAdapter.ViewHandler() {
        @Override
        public View getEmptyView(View convertView) {
            EmptyView findFriendView = EmptyView.inflateInto(getActivity(), null);
            // The find-friend button shows only for a command of exactly the scope command class
            // whose scope equals "following"; subclasses do not match the class test.
            findFriendView.setFindFriendButtonVisible(currentCommand.getClass() == Feed.ScopeFeedLoadCommand.class && "following".equals(( (Feed.ScopeFeedLoadCommand) currentCommand).getScope()));
            findFriendView.setAdapter(FeedListFragment.this);
            // Sizing the empty view to the grid's current width and height makes it fill the whole
            // grid area.
            findFriendView.setLayoutParams(new AbsListView.LayoutParams(getListView().getWidth(), getListView().getHeight()));
            return findFriendView;
        }

        @Override
        public void onFeedItemClick(Feed feed, int pos) {
            // The third argument is true only when the command is exactly a channel command; taps
            // are dropped when no listener is set.
            if (feedItemOCL != null) feedItemOCL.onClick(feed, pos, currentCommand.getClass() == Feed.ChannelFeedLoadCommand.class);
        }
    };

    @Override
    public void onStop() {
        super.onStop();
    }

    private PublisherAdView adView;
    LinearLayout banner_container;

    /**
     * Remembers the last accepted position so a selection rejected by the helper can be undone.
     */
    private class OnScopeItemSelectedListener implements AdapterView.OnItemSelectedListener {
        int prevPos = -1;
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (helper != null) {
                if (!helper.onScopeItemSelected(FeedListFragment.this, position)) {
                    // Reverting to the previous position calls this listener again with that
                    // position.
                    parent.setSelection(prevPos);
                    return;
                }
            }
            prevPos = position;

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Items are string resource ids, which setText(int) resolves to the title text.
     */
    private class ScopeSpinnerAdapter extends ArrayAdapter<Integer> {

        public ScopeSpinnerAdapter(Context context, int textViewResourceId, Integer[] objects) {
            super(context, textViewResourceId, objects);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        public ScopeSpinnerAdapter(Context context, int textViewResourceId, List<Integer> objects) {
            super(context, textViewResourceId, objects);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Check mark removal and black text are applied only when a row is first inflated;
                // recycled rows keep that styling.
                convertView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_spinner_dropdown_item, null);
                CheckedTextView tv = ((CheckedTextView) convertView.findViewById(android.R.id.text1) );
                tv.setCheckMarkDrawable(null);
                tv.setTextColor(Color.BLACK);
            }
            CheckedTextView tv = ((CheckedTextView) convertView.findViewById(android.R.id.text1) );
            tv.setText(getItem(position));
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The large black text style is set once per new view and kept on reuse.
            if (convertView == null) {
                convertView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_spinner_item, null);
                TextView tv = ((TextView) convertView.findViewById(android.R.id.text1) );
                tv.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Large);
                tv.setTextColor(Color.BLACK);
            }
            TextView tv = ((TextView) convertView.findViewById(android.R.id.text1));
            // The closed spinner always shows the title at the spinner's selected position, not at
            // the position passed in; before the spinner is known the text is left unchanged.
            if (scopeSpinner != null) {
                tv.setText(getItem(scopeSpinner.getSelectedItemPosition()));
            }
            return convertView;
        }

    }

    /**
     * When already attached, the spinner titles are reloaded from the new helper, the helper is
     * told it is attached and the title page is synced; when not attached, onCreate and
     * onActivityCreated do that work later.
     */
    public void setHelper(FeedListFragmentHelper helper) {
        this.helper = helper;
        if (isAdded()) {
            // A null title array is treated as no titles, which empties the spinner.
            Integer[] resources = helper.getScopeTitleResourceArray();
            if (resources == null) {
                resources = new Integer[0];
            }
            // The returned adapter is not rebound here; refilling the shared adapter in place
            // updates a spinner already bound to it.
            getScopeSpinnerAdapter(resources);
            helper.onAttached(this);
            updateTitleSpinner();
        }
    }

    /**
     * Needs scopeAdapter, which setHelper or onActivityCreated creates; with no titles nothing is
     * selected.
     */
    private void updateTitleSpinner() {
        if (scopeAdapter.getCount() > 0) {
            if (currentCommand != null && currentCommand.getClass() == Feed.MerchantFeedLoadCommand.class) {
                // A merchant command in look mode selects page 0 and in product mode page 1.
                setTitleSpinnerPage(((Feed.MerchantFeedLoadCommand) currentCommand).isLookOrProduct() ? 0 : 1);
            }
        }
    }

    public Observable getCommandChangeObservable() {
        return commandChangeObservable;
    }

    /**
     * Changes the item type in place on a scope command only; nothing is notified or reloaded.
     */
    public void setItemType(String itemType) {
        if (currentCommand.getClass() == Feed.ScopeFeedLoadCommand.class) {
            ((Feed.ScopeFeedLoadCommand) currentCommand).setItemType(itemType);
        }
    }

    /**
     * Assigns directly, without the helper callback or observer notification that setCommand
     * triggers.
     */
    public void setCurrentCommand(Feed.FeedLoadCommand currentCommand) {
        this.currentCommand = currentCommand;
    }

    /**
     * Dispatches on the exact class; each setter builds a fresh command of that kind and notifies,
     * and any other class changes nothing but the title sync.
     */
    public void setCommand(Feed.FeedLoadCommand command) {
        if (command.getClass() == Feed.MerchantFeedLoadCommand.class) {
            Feed.MerchantFeedLoadCommand merchantCommand = (Feed.MerchantFeedLoadCommand) command;
            // setMerchant keeps the look or product mode of an existing merchant command, so the
            // passed command's own mode matters only when switching from another command type.
            setMerchant(merchantCommand.getMerchant(), merchantCommand.isLookOrProduct());
        } else if (command.getClass() == Feed.ChannelFeedLoadCommand.class) {
            Feed.ChannelFeedLoadCommand channelCommand = (Feed.ChannelFeedLoadCommand) command;
            setChannel(channelCommand.getChannel());
        } else if (command.getClass() == Feed.ScopeFeedLoadCommand.class) {
            Feed.ScopeFeedLoadCommand scopeCommand = (Feed.ScopeFeedLoadCommand) command;
            setScope(scopeCommand.getScope());
        }
        if (isAdded()) {
            updateTitleSpinner();
        }
    }

    void setChannel(Channel newChannel) {
        // When replaced, a fresh channel command is built from newChannel and the previous command
        // is handed to onCommandChanged.
        if (!(currentCommand.getClass() == Feed.ChannelFeedLoadCommand.class && ((Feed.ChannelFeedLoadCommand) currentCommand).getKey() == newChannel.getKey())) {
            Feed.FeedLoadCommand prevCommand = currentCommand;
            currentCommand = new Feed.ChannelFeedLoadCommand(newChannel, null);
            onCommandChanged(prevCommand);
        }
    }

    public void setScope(String scope) {
        // The item type carries over from a previous scope command; coming from a channel or
        // merchant command, or from none, it resets to "all".
        String itemType = "all";
        if (currentCommand != null && currentCommand.getClass() == Feed.ScopeFeedLoadCommand.class) {
            itemType = ((Feed.ScopeFeedLoadCommand) currentCommand).getItemType();
        }
        Feed.FeedLoadCommand prevCommand = currentCommand;
        currentCommand = new Feed.ScopeFeedLoadCommand(scope, itemType, null);
        onCommandChanged(prevCommand);

    }

    public void setMerchant(User merchant, boolean lookOrProduct) {
        // Example: current merchant command in product mode, then setMerchant(other, true) keeps
        // product mode because the current flag wins.
        boolean keepLookOrProduct = lookOrProduct;
        if (currentCommand != null && currentCommand.getClass() == Feed.MerchantFeedLoadCommand.class) {
            keepLookOrProduct = ((Feed.MerchantFeedLoadCommand) currentCommand).isLookOrProduct();
        }
        Feed.FeedLoadCommand prevCommand = currentCommand;
        currentCommand = new Feed.MerchantFeedLoadCommand(merchant, null);
        ((Feed.MerchantFeedLoadCommand) currentCommand).setLookOrProduct(keepLookOrProduct);
        onCommandChanged(prevCommand);
    }

    /**
     * Only scope commands reach the helper, but observers are notified for every command type.
     */
    void onCommandChanged(Feed.FeedLoadCommand prevCommand) {
        if (currentCommand.getClass() == Feed.ScopeFeedLoadCommand.class) {
            if (helper != null) helper.onScopeChanged(this);
        } else if (currentCommand instanceof Feed.ChannelFeedLoadCommand) {
            if (isAdded()) {
            }
        }
        commandChangeObservable.notifyObservers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them the command must be supplied through setCommand or
        // setCurrentCommand before onStart.
        Bundle args = getArguments();
        if (args!=null) {
            String scope = args.getString(EXTRA_SORT_BY);
            if (scope == null) throw new RuntimeException(getClass().getSimpleName() + " requires argument " + EXTRA_SORT_BY);
            currentCommand = new Feed.ScopeFeedLoadCommand(scope, "all", null);
        }
        if (helper != null) {
            helper.onAttached(this);
        }
        // Created here and attached to the toolbar spinner in onActivityCreated.
        scopeListener = new OnScopeItemSelectedListener();
    }


    /**
     * Lazily creates at most one post adapter and one product adapter and returns the one the
     * current command needs; needs an existing view because it binds to the grid.
     */
    private FeedBaseAdapter getFeedAdapter() {
        FeedBaseAdapter adapter;
        // Product adapter only for a merchant command with isLookOrProduct false; everything else,
        // including look-mode merchants, uses the post adapter.
        if (currentCommand.getClass() == Feed.MerchantFeedLoadCommand.class && !((Feed.MerchantFeedLoadCommand) currentCommand).isLookOrProduct()) {
            if (productFeedAdapter == null) {
                productFeedAdapter = new ProductFeedBaseAdapter(getActivity(), getLoaderManager());
                productFeedAdapter.setRequestHandler(this);
                productFeedAdapter.setOnProductClickListener(new ProductFeedBaseAdapter.OnProductClickListener() {
                    @Override
                    public void onClick(List<Product> list, int index) {
                        JSONArray jsonList = new JSONArray();
                        for (Product product : list) {
                            jsonList.put(product.getJSONObject());
                        }
                        // The product list is saved under this listener's class name, and the
                        // product screen is opened with that key and the tapped index so it can
                        // read the same list.
                        String key = this.getClass().getName();
                        Product.save(key, jsonList);
                        String merchantId = null;
                        // merchantId stays null if the command is no longer a merchant command
                        // when the tap happens.
                        if(currentCommand.getClass()==Feed.MerchantFeedLoadCommand.class)
                            merchantId = (((Feed.MerchantFeedLoadCommand) currentCommand).getMerchant()).getMerchantId();
                        RouteHelper.getInstance().showProducts(getActivity(), key, merchantId, index);
                    }
                });
            }
            adapter = productFeedAdapter;
        } else {
            if (postFeedAdapter == null) {
                postFeedAdapter = new PostFeedBaseAdapter(getActivity(), getLoaderManager());
                postFeedAdapter.setRequestHandler(this);
            }
            adapter = postFeedAdapter;
        }
        // Handler, grid, load maximum and banner flag are reapplied on every call, for whichever
        // adapter was chosen.
        adapter.setViewHandler(viewHandler);
        adapter.setListView(getListView());
        adapter.setFeedLoadMax(FEED_LOAD_MAX);
        adapter.setShowBanner(false);
        // The grid is rebound only when the chosen adapter differs, so switching between post and
        // product mode swaps the grid contents.
        if (getListView().getAdapter() != adapter) {
            getListView().setAdapter(adapter);
            getListView().setOnItemClickListener(adapter);
        }
        return adapter;
    }

    private PostFeedBaseAdapter postFeedAdapter;
    private ProductFeedBaseAdapter productFeedAdapter;
    private TextView empty_view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent and must hold the ids looked up later:
        // grid_view, swipyrefreshlayout, banner_container, progressBar and empty_view.
        View v = inflater.inflate(R.layout.feed_list_fragment, null);

        return v;
    }
    /**
     * Returns null when no view exists. The first call for each view caches the grid and wires
     * pull-to-refresh to onFeedRefresh.
     */
    public StaggeredGridView getListView() {
        if (getView() == null) return null;
        if (gridView == null) {
            gridView = (StaggeredGridView) getView().findViewById(R.id.grid_view);
        }
        if (swipyRefreshLayout == null) {
            swipyRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipyrefreshlayout);
            swipyRefreshLayout.setColorSchemeResources(android.R.color.black);
            swipyRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    onFeedRefresh();
                }
            });
        }
        return gridView;

    }

    /**
     * Passed to each adapter through setFeedLoadMax in getFeedAdapter.
     */
    private static final int FEED_LOAD_MAX = 214;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Both adapters are told before the grid is detached; getListView still finds the grid
        // because the view exists here.
        if (postFeedAdapter != null) {
            postFeedAdapter.onDestroyView();
        }
        if (productFeedAdapter != null) {
            productFeedAdapter.onDestroyView();
        }
        // Detaching adapter and listeners keeps the old grid from holding references into this
        // fragment.
        getListView().setAdapter(null);
        getListView().setOnItemClickListener(null);
        getListView().setOnScrollListener(null);
        // A view made again (e.g. back from the back stack) is looked up and wired anew.
        gridView = null;
        swipyRefreshLayout = null;
        super.onDestroyView();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * The page is stored even while detached; the spinner moves only when added and bound, and
     * that move runs the selection listener, which the helper may reject.
     */
    public void setTitleSpinnerPage(int page) {
        currentPage = page;
        if (isAdded()) {
            if (scopeSpinner != null) {
                scopeSpinner.setSelection(page);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops loading and clears image caches of both adapters, then unbinds the toolbar spinner
        // that belongs to the activity.
        super.onDestroy();
        if (postFeedAdapter != null) {
            postFeedAdapter.stopLoading();
            postFeedAdapter.clearImageCache();
            postFeedAdapter.onDestroy();
            postFeedAdapter = null;
        }
        if (productFeedAdapter != null) {
            productFeedAdapter.stopLoading();
            productFeedAdapter.clearImageCache();
            productFeedAdapter.onDestroy();
        }
        if (scopeSpinner != null) {
            // Records the selected title index so getCurrentPage still reports it after the
            // spinner is released.
            currentPage = scopeSpinner.getSelectedItemPosition();
            scopeSpinner.setAdapter(null);
            scopeSpinner.setOnItemSelectedListener(null);
            scopeSpinner = null;
        }
    }

    public void showProgressBar() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }
    public void hideProgressBar() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // View lookups, ads and loading run only on a fresh start; after a restore the banner,
        // progress bar and empty text stay null, which is why the callbacks null-check them.
        if (savedInstanceState == null) {
            banner_container = (LinearLayout) getView().findViewById(R.id.banner_container);
            progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
            // getFeedAdapter also creates the grid binding through getListView, which fills the
            // gridView field that startLoadingFeed needs.
            getFeedAdapter().onActivityCreated(getActivity());
            getListView().setAdapter(getFeedAdapter());
            getListView().setOnItemClickListener(getFeedAdapter());
            // The banner label depends on the host activity type; any other activity shows no
            // banner and adView stays null.
            if (getActivity() instanceof FeedActivity) {
                adView = AdHelper.getInstance().displayBannerAd(getActivity(), banner_container, "Discover");
            } else if (getActivity() instanceof ShopActivity) {
                adView = AdHelper.getInstance().displayBannerAd(getActivity(), banner_container, "Shopping");
            }
            empty_view = (TextView) getView().findViewById(R.id.empty_view);
            startLoadingFeed();
            if (postFeedAdapter != null) {
                postFeedAdapter.setLoadMoreVisibility(false);
            }
        }
        if (getActivity() instanceof BaseActivity) {
            // The spinner belongs to the activity's toolbar; this fragment only sets its adapter
            // and selection listener.
            scopeSpinner = ((BaseActivity) getActivity()).getMenuToolbarHelper().getSpinner();
        }
        Integer[] resources = null;
        if (helper != null) {
            resources = helper.getScopeTitleResourceArray();
        }
        if (resources == null) {
            resources = new Integer[0];
        }
        if (scopeSpinner != null) {
            scopeSpinner.setAdapter(getScopeSpinnerAdapter(resources));
            scopeSpinner.setOnItemSelectedListener(scopeListener);
        }
    }

    /**
     * Creates the adapter once and later refills it in place, so a spinner already bound to it
     * sees the new titles.
     */
    private ScopeSpinnerAdapter getScopeSpinnerAdapter(Integer[] scopeTitleRes) {
        if (scopeAdapter == null) {
            // Copying into an ArrayList matters because Arrays.asList is fixed-size and the later
            // clear and add calls would throw on it.
            scopeAdapter = new ScopeSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<Integer>(Arrays.asList(scopeTitleRes)));
        } else {
            scopeAdapter.clear();
            for (int i=0; i<scopeTitleRes.length;i++) {
                scopeAdapter.add(scopeTitleRes[i]);
            }
        }
        return scopeAdapter;
    }

    /**
     * For a merchant command in product mode, a product filter stored in default shared
     * preferences under the merchant id is picked up once and removed.
     */
    @Override
    public void onStart() {
        super.onStart();
        getFeedAdapter().onStart();

        if (currentCommand.getClass() == Feed.MerchantFeedLoadCommand.class && !((Feed.MerchantFeedLoadCommand) currentCommand).isLookOrProduct()) {
            String key = ((Feed.MerchantFeedLoadCommand) currentCommand).getMerchant().getMerchantId();
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).contains(key)) {
                JSONObject newFilter = new JSONObject();
                try {
                    // Malformed stored JSON leaves the empty filter, which clears any active
                    // filter when the reload check runs.
                    newFilter = new JSONObject(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(key, null));
                } catch (JSONException e) {
                }
                // The entry is removed at once so the same filter is not applied again on the next
                // start.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove(key).commit();
                // Filters are compared by their JSON text; the feed reloads only when the text
                // differs, e.g. a stored filter with one key against the initial empty filter.
                if (!newFilter.toString().equals(productFilter.toString())) {
                    productFilter = newFilter;
                    reloadFeed();
                }
            }
        }
    }

    /**
     * Scope commands pick one of three ids by scope and by production build; channel and merchant
     * commands take the id of their channel; any other command yields the empty string.
     */
    private String getAdPlacementId() {
        String adPlacementId = "";
        if (currentCommand.getClass() == Feed.ScopeFeedLoadCommand.class) {
            String scope = ((Feed.ScopeFeedLoadCommand) currentCommand).getScope();
            if (scope == "all") {
                adPlacementId = AppData.isProductionBuild() ? "YOUR_PROD_ALL_AD_PLACEMENT_ID" : "YOUR_DEV_ALL_AD_PLACEMENT_ID";
            } else if (scope == "following") {
                adPlacementId = AppData.isProductionBuild() ? "YOUR_PROD_FOLLOWING_AD_PLACEMENT_ID" : "YOUR_DEV_FOLLOWING_AD_PLACEMENT_ID";
            } else {
                adPlacementId = AppData.isProductionBuild() ? "YOUR_PROD_OTHER_AD_PLACEMENT_ID" : "YOUR_DEV_OTHER_AD_PLACEMENT_ID";
            }
        } else if (currentCommand.getClass() == Feed.ChannelFeedLoadCommand.class) {
            adPlacementId = ((Feed.ChannelFeedLoadCommand) currentCommand).getChannel().getAdPlacementID();
        } else if (currentCommand.getClass() == Feed.MerchantFeedLoadCommand.class) {
            adPlacementId = ((Feed.MerchantFeedLoadCommand) currentCommand).getMerchant().getMerchantChannel().getAdPlacementID();
        }

        return adPlacementId;
    }

    /**
     * Loading is started by telling the bound adapter its data changed; gridView must already be
     * set, as onActivityCreated ensures.
     */
    private void startLoadingFeed() {
            if (gridView.getAdapter() != null) {
                ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
            }
    }

    /**
     * Resets both adapters that exist, not just the one on screen.
     */
    private void stopAndReset() {
        if (postFeedAdapter != null) {
            postFeedAdapter.stopLoadingAndReset();
        }
        if (productFeedAdapter != null) {
            productFeedAdapter.stopLoadingAndReset();
        }
    }


    //// Callback methods ////
    final void reloadFeed() {
        // Resetting both adapters before notifying the chosen one also covers a mode switch, since
        // getFeedAdapter may rebind the other adapter.
        stopAndReset();
        getFeedAdapter().notifyDataSetChanged();
    }

    @Override
    public void onFeedRefresh() {
        // The refresh spinner is turned off later, in requestFeedComplete.
        reloadFeed();
    }

    @Override
    public void onFindFriendButtonClick(View v) {
        // Forwards to the outside adapter; the click does nothing when none is set.
        if (emptyViewAdapter != null) {
            emptyViewAdapter.onFindFriendButtonClick(v);
        }
    }

    /**
     * The analytics scope is the command's own scope for scope commands, "channel" for channels
     * and "look" for merchants. Only non-null item type, channel key and merchant id are tracked,
     * and the offset is logged as well.
     */
    @Override
    public JSONRequest requestFeed(int offset, int limit, Feed.FeedCallback callback) {
        String scopeKey = null;
        String merchantId = null;
        String itemType = null;
        String scope = null;

        // Any other command class leaves scope null, and null is what gets logged.
        if (currentCommand.getClass() == Feed.ScopeFeedLoadCommand.class) {
            scope = ((Feed.ScopeFeedLoadCommand) currentCommand).getScope();
            itemType = ((Feed.ScopeFeedLoadCommand) currentCommand).getItemType();
        } else if (currentCommand.getClass() == Feed.ChannelFeedLoadCommand.class) {
            scopeKey = ((Feed.ChannelFeedLoadCommand) currentCommand).getKey();
            scope = "channel";
        } else if (currentCommand.getClass() == Feed.MerchantFeedLoadCommand.class) {
            scopeKey = ((Feed.MerchantFeedLoadCommand) currentCommand).getMerchant().getMerchantChannel().getKey();
            merchantId = ((Feed.MerchantFeedLoadCommand) currentCommand).getMerchant().getMerchantId();
            scope = "look";
        }

        HashMap<String, Object> requestParam = new HashMap<>();
        requestParam.put("Offset", offset);
        requestParam.put("Scope", scope);
        if (itemType != null) requestParam.put("Item Type", itemType);
        if (scopeKey != null) requestParam.put("Channel", scopeKey);
        if (merchantId != null) requestParam.put("Merchant", merchantId);
        Analytics.trackCriticalEvent("Feed View", requestParam);
        // The fetch uses the full command regardless of which fields were logged.
        return Feed.requestFeed(offset, limit, currentCommand, callback);
    }

    /**
     * Each view is null-checked because after a restore the empty text is never looked up and the
     * view may be gone.
     */
    @Override
    public void requestFeedStart() {
        showProgressBar();
        if (getListView() != null)
            getListView().setVisibility(View.VISIBLE);
        if (empty_view != null)
            empty_view.setVisibility(View.GONE);
    }

    @Override
    public void requestFeedComplete(int resultCode) {
        // Refresh and progress indicators stop for every result code, including codes the switch
        // below does not handle.
        if (swipyRefreshLayout != null)
            swipyRefreshLayout.setRefreshing(false);
        hideProgressBar();
        switch (resultCode) {
            // Code 0 hides the grid and shows the empty text; codes 1 and -1 show the grid; other
            // codes leave visibility unchanged.
            case 0:
                if (getListView() != null)
                    getListView().setVisibility(View.GONE);
                if (empty_view != null)
                    empty_view.setVisibility(View.VISIBLE);
                break;
            case -1:
            case 1:
                if (getListView() != null)
                    getListView().setVisibility(View.VISIBLE);
                if (empty_view != null)
                    empty_view.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Starts empty and is replaced only in onStart; every product request sends it, and "Has
     * Filter" is logged true when it has at least one key.
     */
    JSONObject productFilter = new JSONObject();

    @Override
    public JSONRequest requestFeed(int offset, int limit, Product.ProductListCallback callback) {
        // Only merchant commands request products; any other command returns null and nothing is
        // fetched.
        if (currentCommand.getClass() == Feed.MerchantFeedLoadCommand.class) {
            Feed.MerchantFeedLoadCommand merchantCommand = (Feed.MerchantFeedLoadCommand) currentCommand;
            String merchantId = merchantCommand.getMerchant().getMerchantId();
            Analytics.trackCriticalEvent("Feed View", "Merchant", merchantId, "Channel", merchantCommand.getChannel().getKey(), "Scope", "product", "offset", offset, "Has Filter", (productFilter.length()>0));
            return Product.requestProductByMerchant(merchantId, productFilter, offset, limit, callback);
        }
        return null;
    }


    /**
     * While null, item taps are ignored by the view handler.
     */
    OnFeedItemClickListener feedItemOCL = null;

    public void setOnFeedItemClickListener(OnFeedItemClickListener listener) {
        this.feedItemOCL = listener;
    }

    EmptyView.EmptyViewAdapter emptyViewAdapter = null;
    public void setEmptyViewAdapter(EmptyView.EmptyViewAdapter adapter) {
        this.emptyViewAdapter = adapter;
    }

    /**
     * isChannel is true only when the current command is exactly a channel command.
     */
    public interface OnFeedItemClickListener {
        public void onClick(Feed feed, int pos, boolean isChannel);
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        feedItemOCL = null;
        emptyViewAdapter = null;
        helper = null;
    }

    @Override
    public void loadNewFeed(Channel channel) {
        // The helper runs before reloadFeed, so any command it sets is the one the reload uses.
        if (helper != null) {
            helper.onLoadNewFeed(this, channel);
        }
        reloadFeed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Redraws the grid items after a configuration change when an adapter is bound.
        if(getListView()!=null && getListView().getAdapter()!=null){
            ((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
        }

        // Half a second later the banner's current size is applied again, only if a banner exists
        // and the fragment still has an activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adView != null && getActivity() != null) {
                    AdSize adsize = adView.getAdSize();
                    adView.setAdSizes(adsize);
                }
            }
        }, 500);
        super.onConfigurationChanged(newConfig);
    }
}
