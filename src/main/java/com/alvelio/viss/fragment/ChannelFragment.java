/*
 * Shows one list of channels and featured merchants, and opens the feed for whichever row is
 * tapped. onStart requests both lists. Each callback replaces its list, notifies a static
 * observable and starts banner downloads into an image list kept parallel by index. Every
 * notification, including each finished image, reaches update, which passes all four lists to the
 * adapter again. A tap builds a feed load command, reuses or replaces the feed-list helper, and
 * puts a new FeedListFragment into the container with this fragment as its click listener.
 * Observers are added in initialUIComponents and removed in onDestroyView, so a view must exist
 * before any notification is handled.
 */
package com.alvelio.viss.fragment;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.adapter.ChannelAdapter;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.bitmap.SimpleImageDownloader;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.feed.ChannelFeedListFragmentHelper;
import com.alvelio.viss.feed.FeedListFragment;
import com.alvelio.viss.feed.FeedListFragmentHelper;
import com.alvelio.viss.feed.MerchantFeedListFragmentHelper;
import com.alvelio.viss.feed.ScopeFeedListFragmentHelper;
import com.alvelio.viss.model.Channel;
import com.alvelio.viss.model.Feed;
import com.alvelio.viss.model.Post;
import com.alvelio.viss.model.User;
import com.alvelio.viss.util.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class ChannelFragment extends BaseSupportFragment implements Observer, AdapterView.OnItemClickListener,
        FeedListFragment.OnFeedItemClickListener {
    /**
     * The three observables are static and shared by every ChannelFragment instance. A
     * notification from any instance makes each registered fragment rebind its own adapter from
     * its own fields.
     */
    private static SimpleObservable channelObservable = new SimpleObservable();
    private static SimpleObservable merchantObservable = new SimpleObservable();
    private static SimpleObservable imageObservable = new SimpleObservable();

    private ChannelAdapter adapter;
    private ListView listview;
    private ImageDownloader downloader;
    private ImageDownloader merchantDownloader;
    private FeedListFragmentHelper fragmentHelper;

    @Override
    protected int getContentView() {
        return R.layout.fragment_channel;
    }

    @Override
    protected void initialUIComponents(View v) {
        // Starting with the scope helper means a first switch to the scope feed reuses it instead
        // of creating another.
        fragmentHelper = new ScopeFeedListFragmentHelper();
        listview = (ListView) v.findViewById(R.id.listViewChannel);
        listview.setOnItemClickListener(this);

        adapter = new ChannelAdapter();
        // -1 is not a list position, so no row is marked until a click sets one.
        adapter.setSelectedItem(-1);
        // The lists may still be empty here. setChannelList and setMerchantList assign new list
        // objects later, so update must pass the current references again rather than rely on
        // these.
        adapter.setDatas(channels, channelImages, merchants, merchantImages);
        init();

        channelObservable.addObserver(this);
        merchantObservable.addObserver(this);
        imageObservable.addObserver(this);

        listview.setAdapter(adapter);
    }

    /**
     * The downloaders are created only when null, so they outlive a recreated view. Channels and
     * merchants each have their own downloader so that cancelling one list's pending downloads
     * leaves the other's running.
     */
    private void init() {
        AccountManager.getInstance().addObserver(observer);
        if (downloader == null) {
            downloader = new ImageDownloader(getActivity());
        }
        if (merchantDownloader == null) {
            merchantDownloader = new ImageDownloader(getActivity());
        }
        return;
    }

    /**
     * The observables are static, so this view's observers are taken off them here; the next view
     * adds them again in initialUIComponents.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        channelObservable.deleteObserver(this);
        merchantObservable.deleteObserver(this);
        imageObservable.deleteObserver(this);
        AccountManager.getInstance().deleteObserver(observer);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Both requests go out on every start and finish independently; each callback touches only
        // its own list. A null list from either callback is ignored and the previous data stays
        // shown.
        Channel.requestChannels(new Channel.ChannelListCallback() {

            @Override
            public void onComplete(List<Channel> channels, JSONResult result, JSONRequest request) {
                setChannelList(channels);
            }

        });

        User.requestFeaturedMerchant(new User.UserListCallback() {

            @Override
            public void onComplete(List<User> result, JSONResult msg, JSONRequest request) {
                setMerchantList(result);
            }

        });

    }

    private void setChannelList(List<Channel> result) {
        if (result != null) {
            channels = result;
            // The notification runs before the images are reloaded, so the adapter is first bound
            // with the new channels and the image list as it was.
            channelObservable.notifyObservers();
            loadChannelBannerImages();
        }
    }

    /**
     * A null slot is added for every channel before the empty-URL check, so index i of
     * channelImages always belongs to channels.get(i). For banner URLs "a", "", "c" the list
     * becomes [null, null, null], and slots 0 and 2 fill in as their downloads finish. Pending
     * downloads from the previous list are cancelled before the slots are rebuilt.
     */
    private void loadChannelBannerImages() {
        channelImages.clear();
        downloader.cancelAllDownload();
        for (int i = 0; i < channels.size(); ++i) {
            channelImages.add(null);
            final int index = i;
            String url = channels.get(i).getBannerURL();
            if ("".equalsIgnoreCase(url))
                continue;
            downloader.download(url, new SimpleImageDownloader.ImageDownloaderAdapter() {

                @Override
                public void onImageDownloaded(Bitmap resultBitmap) {
                    // A failed download leaves the slot null and sends no notification, so the row
                    // keeps showing no image.
                    if (resultBitmap == null) {
                        return;
                    }
                    channelImages.set(index, resultBitmap);
                    // Every finished image triggers a full adapter rebind through update.
                    imageObservable.notifyObservers();
                }

            });
        }
    }

    private void setMerchantList(List<User> result) {
        if (result != null) {
            merchants = result;
            merchantObservable.notifyObservers();
            loadMerchantBannerImages();
        }
    }

    private void loadMerchantBannerImages() {
        merchantImages.clear();
        merchantDownloader.cancelAllDownload();
        for (int i = 0; i < merchants.size(); ++i) {
            merchantImages.add(null);
            final int index = i;
            // The merchant's banner is read from its merchant channel, so each merchant returned
            // is expected to have one.
            String url = merchants.get(i).getMerchantChannel().getBannerURL();
            if ("".equalsIgnoreCase(url))
                continue;

            merchantDownloader.download(url, new SimpleImageDownloader.ImageDownloaderAdapter() {

                @Override
                public void onImageDownloaded(Bitmap resultBitmap) {
                    if (resultBitmap == null) {
                        return;
                    }
                    merchantImages.set(index, resultBitmap);
                    imageObservable.notifyObservers();
                }

            });
        }

    }

    /**
     * These lists are written by the request and download callbacks. Each image list matches its
     * data list index for index.
     */
    public List<Channel> channels = new ArrayList<Channel>();
    public ArrayList<Bitmap> channelImages = new ArrayList<Bitmap>();
    public List<User> merchants = new ArrayList<User>();
    public ArrayList<Bitmap> merchantImages = new ArrayList<Bitmap>();

    @Override
    public void update(Observable observable, Object data) {

        // All three observables lead to the same rebind; notifications from any other Observable
        // are ignored.
        if (observable == channelObservable || observable == imageObservable || observable == merchantObservable) {

            adapter.setDatas(channels, channelImages, merchants, merchantImages);
            adapter.notifyDataSetChanged();

        }

    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

        // Only channel and merchant rows react to a tap; rows of any other view type do nothing.
        int type = adapter.getItemViewType(position);

        if (type == ChannelAdapter.ItemViewTypeChannel || type == ChannelAdapter.ItemViewTypeMerchant) {
            Channel channel;
            User merchant = null;
            String event = null;
            Map<String, Object> params = new HashMap<String, Object>();

            // A channel row opens that channel's feed. A merchant row opens the merchant's channel
            // and also adds the merchant id to the analytics parameters.
            if (type == ChannelAdapter.ItemViewTypeChannel) {
                channel = (Channel) adapter.getItem(position);
                event = "Navigate_Menu_Channel_Click";

            } else {
                merchant = (User) adapter.getItem(position);
                channel = merchant.getMerchantChannel();
                params.put("Merchant", merchant.getMerchantId());
                event = "Navigate_Menu_Merchant_Click";
            }

            // The feed is switched before the row is marked selected and before the event is
            // logged.
            onChannelChanged(channel, merchant);

            adapter.setSelectedItem(position);
            params.put("Channel", channel.getKey());
            Analytics.logEvent(event, false, params);
        }

    }

    /**
     * Always passes isChangeSwitch true. Registering this fragment as the feed click listener
     * sends taps inside the new feed back to onClick.
     */
    public void onChannelChanged(Channel channel, User merchant) {
        FeedListFragment newFragment = (FeedListFragment) changeFragmentHelper(channel, merchant, true);
        newFragment.setOnFeedItemClickListener(this);
        transaction(R.id.container, newFragment, true);

    }

    /**
     * A merchant takes priority over a channel. When both are null, a scope command is built with
     * all-null arguments.
     */
    private Fragment changeFragmentHelper(Channel channel, User merchant, boolean isChangeSwitch) {
        Feed.FeedLoadCommand command;

        // Merchant Channel
        if (merchant != null) {
            command = new Feed.MerchantFeedLoadCommand(merchant, isChangeSwitch, null);

        } else if (channel != null) {
            // Other Channel
            command = new Feed.ChannelFeedLoadCommand(channel, null);

        } else {
            // Scope feed
            command = new Feed.ScopeFeedLoadCommand(null, null, null);

        }

        return changeFragmentHelper(command);

    }

    /**
     * For example, after a channel tap the current helper is a ChannelFeedListFragmentHelper. A
     * second channel tap reuses it, while a merchant tap replaces it with a merchant helper.
     */
    private Fragment changeFragmentHelper(Feed.FeedLoadCommand command) {
        FeedListFragment newFragment = new FeedListFragment();
        // Matching is by exact class, so a subclass of either command falls through to the scope
        // branch. A new helper is made only when the helper kind changes, and every new fragment
        // is given the current one.
        if (command.getClass() == Feed.MerchantFeedLoadCommand.class) {

            if (!(fragmentHelper instanceof MerchantFeedListFragmentHelper)) {
                fragmentHelper = new MerchantFeedListFragmentHelper();
            }
            newFragment.setHelper(fragmentHelper);

            // The merchant branch sets only the command. The channel branch below also sets the
            // current command.
            newFragment.setCommand(command);

        } else if (command.getClass() == Feed.ChannelFeedLoadCommand.class) {

            if (!(fragmentHelper instanceof ChannelFeedListFragmentHelper)) {
                fragmentHelper = new ChannelFeedListFragmentHelper();
            }
            newFragment.setHelper(fragmentHelper);

            newFragment.setCurrentCommand(command);
            newFragment.setCommand(command);

        } else {

            if (!(fragmentHelper instanceof ScopeFeedListFragmentHelper)) {
                fragmentHelper = new ScopeFeedListFragmentHelper();
            }
            // In this branch the fragment receives only the helper; no command is set on it.
            newFragment.setHelper(fragmentHelper);

        }
        return newFragment;

    }

    @Override
    public void onClick(Feed feed, int index, boolean doSaveFeed) {
        // An index equal to or above the feed length returns silently. For a feed of length 5,
        // only 0 through 4 proceed.
        if (feed == null || feed.length() <= index) {
            return;
        }

        Post post = feed.getPost(index);
        if (post != null) {
            JSONObject object = post.getJSONObject();
            String postType = object.optString("type");
            // optString returns "" for a missing type, so only posts whose type is exactly "user"
            // open a profile, using the post id. Every other post opens the post view.
            boolean isUser = "user".equals(postType);

            if (!isUser) {

                // save feed under this class name so the post view can look it up
                Feed.save(ChannelFragment.class.getName(), feed);

                // showPost receives the same class-name key that Feed.save used, together with the
                // tapped index.
                RouteHelper.getInstance().showPost(getActivity(), ChannelFragment.class.getName(), index);
            } else {
                RouteHelper.getInstance().showProfile(getActivity(), post.getId());
            }

        }

    }

    /**
     * Held in a field so that the same instance can be removed in onDestroyView. Only the account
     * created and removed states refresh the list. The listview check skips the refresh when no
     * view has been built yet.
     */
    AccountManager.AccountStateObserver observer = new AccountManager.AccountStateObserver() {

        @Override
        public void onAccountStateChange(JSONObject parameters) {

            switch (AccountManager.getInstance().getState()) {
            case AccountStateCreated:
            case AccountStateRemoved:
                if (listview != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;

            }

        }

    };

    /**
     * notifyObservers() marks a change first, so the notifyObservers() calls here need no
     * setChanged(). Every notify is treated as a change.
     */
    private static class SimpleObservable extends Observable {

        @Override
        public boolean hasChanged() {

            return true;
        }

        @Override
        public void notifyObservers(Object data) {
            setChanged();
            super.notifyObservers(data);
        }
    }
}
