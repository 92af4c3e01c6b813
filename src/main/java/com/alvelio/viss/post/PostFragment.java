/*
 * Shows a feed of posts as horizontally swipeable pages, one PostPageView per post, with a page
 * counter and older/newer hints. The feed comes from saved state as a JSON array, from Feed's
 * keyed store (the key is removed once taken), or from a single post's JSON in the arguments. The
 * fragment observes the feed: appended posts refresh the pager adapter, and creating the last page
 * asks for 30 more. Page views call back through PostPageViewAdapter for tag editing, sharing,
 * deleting and a fullscreen image. Tag edits come back through onActivityResult and are merged
 * into the visible page's post. The nested FullscreenImageFragment shows a zoomable image dialog,
 * first from cache and then from the downloaded source.
 */
package com.alvelio.viss.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.alvelio.viss.R;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.bitmap.BitmapCache;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.bitmap.ImageUtil;
import com.alvelio.viss.commons.bitmap.SimpleImageDownloader;
import com.alvelio.viss.model.Feed;
import com.alvelio.viss.model.Post;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.WeChatManager;
import com.alvelio.viss.view.scrollable.ScrollableImageView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFragment extends Fragment implements PostPageView.PostPageViewAdapter, Observer {
    private static final String SAVE_KEY_FEED = "feed";
    private static final String SAVE_KEY_POSITION = "position";
    /**
     * Request code that onActivityResult matches to recognise results coming back from
     * PostEditTagActivity.
     */
    private static final int REQUEST_EDIT_TAG = 11;
    public static final String EXTRA_FEED_KEY = "feed_key";
    public static final String EXTRA_FEED_POSITION = "feed_position";
    /**
     * Argument key for one post's JSON object text; it shares the string "feed" with
     * SAVE_KEY_FEED, but that one is only read from the saved-state bundle.
     */
    public static final String EXTRA_POST = "feed";

    // post
    static final int ITEM_TYPE_POST_DETAIL = 0;
    static final int ITEM_TYPE_POST_BUY = 1;
    public static final int ITEM_TYPE_TAG = 2;
    static final int ITEM_TYPE_POST_FOOTER = 3;
    static final int ITEM_TYPE_POST_SOCIAL = 4;

    // comments
    static final int ITEM_TYPE_COMMENT = 5;

    private Feed feed = null;
    boolean firstCreateView = true;
    /**
     * Pager index: it is restored into the pager in onActivityCreated and read back from it in
     * onDestroyView, so recreating the view keeps the position.
     */
    int currentPage = 0;
    ViewPager pager = null;
    /**
     * Recently instantiated page positions, newest first, capped at 3 entries; destroyItem drops a
     * position when its page is removed.
     */
    LinkedList<Integer> pagePositions = new LinkedList<Integer>();

    /**
     * Lazily takes the feed from Feed's keyed store and removes the key there, so the key can be
     * used only once; later calls return the cached field.
     */
    public Feed getFeed() {
        if (feed == null && getArguments().containsKey(EXTRA_FEED_KEY)) {
            String key = getArguments().getString(EXTRA_FEED_KEY);
            feed = Feed.get(key);
            Feed.remove(key);
        }
        return feed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over arguments. If the saved JSON fails to parse, the feed
        // is built from an empty array instead of staying null.
        if (savedInstanceState != null) {
            String feedJson = savedInstanceState.getString(SAVE_KEY_FEED);
            currentPage = savedInstanceState.getInt(SAVE_KEY_POSITION);

            JSONArray arr = new JSONArray();
            try {
                arr = new JSONArray(feedJson);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            feed = new Feed(arr);
        }
        else {
            // The feed may already be set by an earlier getFeed call, which has already consumed
            // the key.
            if (feed == null) {
                if (getArguments().containsKey(EXTRA_FEED_KEY)) {
                    String key = getArguments().getString(EXTRA_FEED_KEY);
                    feed = Feed.get(key);
                    Feed.remove(key);
                }
                else if (getArguments().containsKey(EXTRA_POST)) {
                    JSONArray arr = new JSONArray();
                    try {
                        arr.put(new JSONObject(getArguments().getString(EXTRA_POST)));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    feed = new Feed(arr);
                }
            }
            // The start position is taken from the arguments only when there is no saved state.
            if (getArguments().containsKey(EXTRA_FEED_POSITION)) {
                currentPage = getArguments().getInt(EXTRA_FEED_POSITION);
            }
        }

        WeChatManager.getInstance().register(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.post_fragment, null);
        pager = (ViewPager) view.findViewById(R.id.PostViewPager);
        // Keeps one page on each side of the current one, so at most three pages exist at once,
        // matching the cap on pagePositions.
        pager.setOffscreenPageLimit(1);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The current item is set before the listener is attached, so restoring the position does
        // not call onPageSelected; updatePageTextView below covers that first refresh instead.
        pager.setAdapter(new PostPagerAdapter());
        pager.setCurrentItem(currentPage);
        pager.setOnPageChangeListener(new PostPageChangeListener());

        // Without a feed the adapter reports zero pages, and only a toast is shown.
        if (feed == null) Toast.makeText(getActivity(), R.string.error_load_post, Toast.LENGTH_SHORT).show();
        else {
            feed.addObserver(this);
        }
        updatePageTextView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The whole feed is stored as a JSON array string, which onCreate rebuilds.
        if (feed != null) {
            outState.putString(SAVE_KEY_FEED, feed.getJSONArray().toString());
        }
        outState.putInt(SAVE_KEY_POSITION, currentPage);
    }

    /**
     * Sends read analytics with the post id and the author's name and id. The merchant id is added
     * only when the load command's class is exactly MerchantFeedLoadCommand; getClass equality
     * excludes subclasses.
     */
    private void incrementPostRead(Post post) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("Id", post.getJSONObject().optString("_id"));
        params.put("Author", post.getAuthor().optString("name"));
        params.put("Author Id", post.getAuthor().optString("_id"));

        if (feed.getLoadCommand() != null && feed.getLoadCommand().getClass() == Feed.MerchantFeedLoadCommand.class) 
            params.put("Merchant", ((Feed.MerchantFeedLoadCommand) feed.getLoadCommand()).getMerchant().getMerchantId());
        Analytics.trackCriticalEvent("Post Read", params);
        Analytics.trackGAEvent(getActivity(), "View", String.format("post-%s", post.getJSONObject().optString("_id")),
                "from-android");
    }

    /**
     * The position must be captured before the adapter is cleared. Clearing the adapter destroys
     * the page views, and removing the observer stops feed updates from reaching this pager.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        firstCreateView = false;
        currentPage = pager.getCurrentItem();

        // destroy view pages
        pager.setAdapter(null);
        pager.setOnPageChangeListener(null);

        // No feed (its key was gone) means no observer was added.
        if (feed != null) {
            feed.deleteObserver(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only tag-edit results are handled here. The extra is a JSON object holding "added" tag
        // objects and "deleted_id" ids, and either of them may be absent.
        if (requestCode == REQUEST_EDIT_TAG) {
            if (resultCode == Activity.RESULT_OK) {
                JSONObject tagsChanged = null;
                try {
                    tagsChanged = new JSONObject(data.getStringExtra(PostEditTagFragment.EXTRA_TAG_CHANGED));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                if (tagsChanged != null) {
                    JSONArray tagsAdded = tagsChanged.optJSONArray("added");
                    JSONArray tagsIdDeleted = tagsChanged.optJSONArray("deleted_id");

                    // The visible page's post is changed in place, then set again on its PostView
                    // so the tags are reloaded from it.
                    PostPageView pageView = getCurrentPage();
                    Post post = pageView.getPost();
                    updateTags(post, tagsAdded, tagsIdDeleted);
                    pageView.getPostView().setPost(post);
                    pageView.getPostView().loadTags();
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * ViewPager child order does not follow page positions, so the live children are searched for
     * the post id of the feed entry at the current item; returns null when no child holds that
     * post.
     */
    public PostPageView getCurrentPage() {
        String currentPostId = feed.getPost(pager.getCurrentItem()).getId();
        for (int i = 0; i < pager.getChildCount(); ++i) {
            PostPageView pageView = (PostPageView) pager.getChildAt(i);
            Post post = pageView.getPost();
            if (post.getId().equals(currentPostId)) {
                return pageView;
            }
        }
        return null;
    }

    /**
     * Added tags are appended first and deletions are filtered afterwards, so a tag both added and
     * deleted in one result ends up removed. Example: tags [a, b], added [c], deleted ["b"] gives
     * [a, c]. A null array skips its step.
     */
    private static void updateTags(Post post, JSONArray addedTags, JSONArray deletedTagIds) {
        JSONArray tags = post.getTags();
        // add tags
        if (addedTags != null) {
            for (int i = 0; i < addedTags.length(); ++i) {
                tags.put(addedTags.optJSONObject(i));
            }
        }
        // delete tags
        if (deletedTagIds != null) {
            JSONArray newTags = new JSONArray();
            for (int j = 0; j < tags.length(); ++j) {
                boolean deleted = false;
                JSONObject tag = tags.optJSONObject(j);
                for (int i = 0; i < deletedTagIds.length(); ++i) {
                    if (tag.optString("_id").equals(deletedTagIds.optString(i))) {
                        deleted = true;
                        break;
                    }
                }
                if (!deleted)
                    newTags.put(tag);
            }
            tags = newTags;
        }

        post.setTags(tags);
    }

    /**
     * Two-item chooser: index 0 shares text and URL, index 1 shares the picture. The analytics
     * event is logged right after the share is started.
     */
    private void showShareDialog(Context context, final Post post) {
        AlertDialog dlg = new AlertDialog.Builder(context).setTitle(R.string.share_dialog_title)
                .setItems(new String[] {
                        context.getString(R.string.share_dialog_text),
                        context.getString(R.string.share_dialog_picture) }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                        case 1:
                        	// if which == 0, share text and url, else share image
                            boolean shareTextOrImage = which == 0;
                            sharePost(shareTextOrImage, post);

                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("Id", post.getJSONObject().optString("_id"));
                            params.put("Text Or Image", shareTextOrImage);
                            Analytics.logEvent("Post_Social_Share_Show", params, false);
                            break;
                        }
                    }
                }).setCancelable(true).create();
        dlg.show();
    }

    /**
     * Text sharing opens the chooser at once. Image sharing first downloads "images/small" (an
     * empty path if it is missing), saves it as viss_share.jpg and shares its Uri with the caption
     * plus fixed handles. The callback checks isAdded because it runs after the download finishes.
     */
    private void sharePost(boolean shareTextOrImage, final Post post) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.post_share_subject));
        if (shareTextOrImage) {
            intent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", post.getCaption(), post.getPostURL()));
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.post_share_title)));
        }
        else {
            String imagePath = JPath.parse(post.getJSONObject(), "images/small", "");
            ImageDownloader downloader = new ImageDownloader(getActivity());
            downloader.download(imagePath, new SimpleImageDownloader.ImageDownloaderAdapter() {
                @Override
                public void onImageDownloaded(Bitmap image) {
                    if (isAdded() && image != null) {
                        Uri uri = ImageUtil.saveWebImage(getActivity(), image, "viss_share.jpg", false);
                        if (uri != null) {
                            intent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", post.getCaption(), "@Viss_me @viss-me"));
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(intent, getString(R.string.post_share_title)));
                        }
                    }
                }
            });
        }
    }

    /**
     * Deletes the post by its "_id" and leaves the screen with a back press; the post is not
     * removed from the feed here.
     */
    private void deletePost(Post post) {
        String postId = post.getJSONObject().optString("_id");
        Post.deletePost(postId);
        getActivity().onBackPressed();
    }

    @Override
    public void onPostPageTagButtonClick(Post post, View v) {
        // Edit mode with the post's JSON; the result comes back to onActivityResult under
        // REQUEST_EDIT_TAG.
        Intent intent = new Intent(v.getContext(), PostEditTagActivity.class);
        intent.putExtra(PostEditTagFragment.EXTRA_POST_JSON, post.getJSONObject().toString());
        intent.putExtra(PostEditTagFragment.EXTRA_MODE, PostEditTagFragment.MODE_EDIT);
        startActivityForResult(intent, REQUEST_EDIT_TAG);
    }

    @Override
    public void onPostPageImageDoubleTap(Post post) {
        FullscreenImageFragment fragment = new FullscreenImageFragment();
        Bundle args = new Bundle();
        // Passes the whole "images" object, or an empty object when it is absent, as a string; the
        // dialog picks its sizes from it.
        args.putString(FullscreenImageFragment.EXTRA_IMAGES, JPath.parse(post.getJSONObject(), "images", new JSONObject()).toString());
        fragment.setArguments(args);
        // Adding to the back stack lets Back dismiss the dialog by popping this transaction.
        FragmentTransaction transaction = getFragmentManager().beginTransaction().addToBackStack(null);
        fragment.show(transaction, "dialog");
    }

    @Override
    public void onPostShareButtonClick(Post post, View v) {
        showShareDialog(v.getContext(), post);
    }

    @Override
    public void onPostDelete(Post post) {
        deletePost(post);
    }

    /**
     * Called when the last position is instantiated; with the offscreen limit of 1, that happens
     * as soon as its neighbour is shown.
     */
    public void onLastPostShow() {
        if (feed.hasMore()) {
            feed.requestLoadMore(30);
        }
    }

    private void updatePageTextView() {
        // Feed observer callbacks can arrive after the fragment is detached, when getView() no
        // longer has the page views. Without a feed there is nothing to count.
        if (isAdded() && feed != null) {
            int pageCnt = pager.getAdapter().getCount();
            int curPage = pager.getCurrentItem();
            TextView pageTv = (TextView) getView().findViewById(R.id.textViewPage);
            // The counter is hidden when there is at most one post.
            pageTv.setVisibility(pageCnt <= 1 ? View.GONE : View.VISIBLE);
            switch (feed.getState()) {
            // While more posts load, a label replaces the numbers; otherwise it is 1-based, for
            // example page 0 of 5 shows "1 / 5".
            case LoadingMore:
                pageTv.setText("Loading more");
                break;
            default:
                pageTv.setText(String.format("%d / %d", curPage + 1, pager.getAdapter().getCount()));
                break;
            }

            // The "older" hint is hidden on the last page and the "newer" hint on the first.
            getView().findViewById(R.id.textViewOlder).setVisibility(curPage == pageCnt - 1 ? View.INVISIBLE : View.VISIBLE);
            getView().findViewById(R.id.textViewNewer).setVisibility(curPage == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Reacts only to its own feed while attached. Appended refreshes the adapter so new posts
     * become pages, LoadingMore only refreshes the label, and any other state returns without
     * refreshing.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable == feed && isAdded()) {
            switch (feed.getState()) {
            case LoadingMore:
                break;
            case Appended:
                pager.getAdapter().notifyDataSetChanged();
                break;

            default:
                return;
            }
            updatePageTextView();
        }
    }

    private class PostPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            updatePageTextView();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Each time scrolling comes to rest, it waits 100 ms and then finds the current page
            // by post id, marks it selected and records a read.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PostPageView page = getCurrentPage();
                        if (page != null) {
                            page.onPageSelected();

                            // increase read count
                            Post post = page.getPost();
                            incrementPostRead(post);
                        }
                    }
                }, 100);
            }
        }
    }

    private class PostPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Zero pages without a feed, so the pager stays empty.
            return feed == null ? 0 : feed.length();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Each page object is the PostPageView itself.
            return obj.equals(view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // An empty pager means this is the first page created. The initial load gives no
            // scroll-idle event, so selection and read tracking happen here.
            boolean firstPage = pager.getChildCount() == 0;
            final Post post = feed.getPost(position);
            PostPageView postPageView = PostPageView.inflateInto(container.getContext(), container, post);
            postPageView.setAdapter(PostFragment.this);

            // push adds to the front and removeLast drops the oldest. Example: pushing 0, 1, 2
            // gives [2, 1, 0], and then pushing 3 gives [3, 2, 1].
            if (!pagePositions.contains(position)) {
                pagePositions.push(position);
                if (pagePositions.size() > 3) {
                    pagePositions.removeLast();
                }
            }

            if (firstPage) {
                postPageView.onPageSelected();

                // increase read count
                incrementPostRead(post);
            }

            if (position == feed.length() - 1) {
                onLastPostShow();
            }
            return postPageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((PostPageView) object);
            // Integer.valueOf makes this remove by value; remove(int) would remove by index.
            pagePositions.remove(Integer.valueOf(position));
        }
    }

    /**
     * Frameless translucent dialog over a dimmed black background, showing a cached image first
     * and then the downloaded "src" image.
     */
    public static class FullscreenImageFragment extends DialogFragment {
        public static String EXTRA_IMAGES = "image_url";

        private JSONObject imageJSON;
        private Bitmap image;
        /**
         * image is the downloaded source and cacheImage the preview from BitmapCache;
         * onDestroyView recycles both.
         */
        private Bitmap cacheImage;
        ScrollableImageView siv;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The style has to be set in onCreate, before the dialog is built.
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);

            Bundle args = getArguments();
            // If parsing fails, imageJSON stays null and onCreateView shows the failure toast.
            if (args != null) {
                try {
                    imageJSON = new JSONObject(args.getString(EXTRA_IMAGES));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout view = new FrameLayout(getActivity());
            View bg = new View(getActivity());
            bg.setBackgroundColor(Color.BLACK);

            // A zero-duration animator sets the background alpha to 0.7 at once.
            ObjectAnimator.ofFloat(bg, "alpha", 0.7f).setDuration(0).start();
            view.addView(bg);

            if (imageJSON == null) {
                onLoadFailed();
            }
            else {
                siv = ScrollableImageView.createView(getActivity());
                siv.setOnImageScaleListener(new ScrollableImageView.OnImageScaleListener() {
                    @Override
                    public void onImageScale(ScrollableImageView view, float scale) {
                        // Alpha falls linearly from 1 at scale 1 to 0 at scale 0.6; for example,
                        // scale 0.8 gives 1 - 0.2 / 0.4 = 0.5. At 0.6 or below the dialog is
                        // dismissed, and above 1 the image is fully opaque.
                        if (scale <= 1.0f) {
                            ObjectAnimator.ofFloat(view, "alpha", 1.0f - (1.0f - scale) / (1.0f - 0.6f)).setDuration(0).start();
                            if (scale <= 0.6) {
                                dismiss();
                            }
                        }
                        else
                            ObjectAnimator.ofFloat(view, "alpha", 1).setDuration(0).start();
                    }

                    @Override
                    public void onImageScaleEnd(ScrollableImageView view) {
                    }
                });
                siv.setScaleType(ScrollableImageView.ScaleType.Fit);
                view.addView(siv);

                // Tries the post-size key first, then the feed-size key; if neither is cached,
                // setImage receives null.
                if (cacheImage == null) {
                	cacheImage = BitmapCache.getInstance().get(getActivity(), imageJSON.optString(getActivity().getString(R.string.post_image_size_key)), siv.getWidth(), siv.getHeight());
                }
                if (cacheImage == null) {
                	cacheImage = BitmapCache.getInstance().get(getActivity(), imageJSON.optString(getActivity().getString(R.string.feed_image_size_key)), siv.getWidth(), siv.getHeight());
                }
                siv.setImage(cacheImage);
                
                // Downloads the full source unless it is already held. The callback runs later, so
                // it checks isAdded, and a null bitmap shows the failure toast.
                if (image == null) {
                    ImageDownloader downloader = new ImageDownloader(getActivity());
                    downloader.download(imageJSON.optString("src"), new SimpleImageDownloader.ImageDownloaderAdapter() {
                        @Override
                        public void onImageDownloaded(Bitmap image) {
                            if (isAdded()) {
                                if (image != null) {
                                    FullscreenImageFragment.this.image = image;
                                    siv.setImage(image);
                                }
                                else onLoadFailed();
                            }
                        }
                    });
                }
                else {
                    siv.setImage(image);
                }
            }

            return view;
        }

        private void onLoadFailed() {
            Toast.makeText(getActivity(), R.string.error_load_source_image, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // The fields are nulled after recycling, so a recreated view loads fresh bitmaps.
            if (image != null) {
                image.recycle();
                image = null;
            }

            if (cacheImage != null) {
                cacheImage.recycle();
                cacheImage = null;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            siv.setImage(null);
        }
    }
}
