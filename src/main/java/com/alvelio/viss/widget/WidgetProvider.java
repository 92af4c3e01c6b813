package com.alvelio.viss.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.alvelio.viss.R;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.feed.FeedActivity;
import com.alvelio.viss.model.Feed;
import com.alvelio.viss.model.Post;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Intent extra key kept as a public constant. It is not read in this class.
     */
    public static final String EXTRA_ITEM ="com.example.android.stackwidget.EXTRA_ITEM";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context,intent);
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) {

        int appWidgetId;
        // Runs once per widget id. API 11 and later use a scrolling collection adapter, while
        // older devices show one item per update and step through the feed.
        for (int i = 0; i < appWidgetIds.length; ++i) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Specify the service to provide data for the collection widget.  Note that we need to
                // embed the appWidgetId via the data otherwise it will be ignored.
                updateRemoteAdapterV11(context, appWidgetManager, appWidgetIds[i]);
            } else {
                // This section makes it possible for the legacy widget to function like the new
                // collection widget by manually flipping through views. This can be removed
                // if you do not need to support 2.x devices

                appWidgetId = appWidgetIds[i];

                // Get the layout for the App Widget item and attach an on-click pending intent to it
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_item);
                final WidgetManager wm = WidgetManager.getInstance();
                // With no cached feed, this fetches up to ten posts and their thumbnails, caches
                // both, then reruns onUpdate() for the same ids. The second pass takes the else
                // branch and shows an item.
                if (wm.feeds == null) {
                    Feed.requestFeed(0, 10, new Feed.ScopeFeedLoadCommand("popular", "all",
                            null), new Feed.FeedCallback() {
                        @Override
                        public void onComplete(Feed feed, JSONResult result, JSONRequest request) {
                            List<Bitmap> images = new ArrayList<Bitmap>();
                            if (feed != null) {

                                for (Bitmap bitmap : images) {
                                    if (!bitmap.isRecycled()) bitmap.recycle();
                                }
                                images.clear();


                                ImageDownloader imageDownloader = new ImageDownloader(context);
                                for (int i = 0; i < Math.min(10, feed.getJSONArray().length()); i++) {
                                    Post feedPost = feed.getPost(i);
                                    Bitmap b = imageDownloader.syncDownload(feedPost.getJSONObject().optJSONObject("images").optString("thumb"));
                                    images.add(b);
                                }
                                wm.setImages(images);
                                wm.setFeeds(feed.getJSONArray());
                                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                                // The cache is filled by this point, so this call does not fetch
                                // again.
                                WidgetProvider.this.onUpdate(context, appWidgetManager, appWidgetIds);
                            }
                        }
                    });
                } else {
                    JSONArray feeds = wm.getFeeds();
                    if (feeds != null) {
                        // Each update moves to the next post and wraps at the feed length. With
                        // ten posts the index goes 0..9, then back to 0.
                        int index = wm.getNextIndex();
                        // images and feeds share the same index, set together in the fetch
                        // callback.
                        Bitmap bitmap = wm.getImages().get(index);
                        views.setImageViewBitmap(R.id.widget_item, bitmap);

                        // Update the caption text
                        String caption = feeds.optJSONObject(index).optString("post_caption");
                        views.setTextViewText(R.id.textViewCaption, caption);
                        views.setViewVisibility(R.id.textViewCaption, (caption.length() == 0) ? View.GONE : View.VISIBLE);

                        Intent intent = new Intent(context, FeedActivity.class);
                        intent.setAction("show_post");
                        intent.putExtra("show_post", feeds.optJSONObject(index).toString());

                        // Each widget uses its id as the request code. FLAG_CANCEL_CURRENT drops that
                        // widget's previous PendingIntent, so a tap carries the post that is on screen
                        // now, and other widgets keep theirs.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        views.setOnClickPendingIntent(R.id.widget_item, pendingIntent);
                    }
                }
                // Also runs while a fetch is pending, so the widget briefly shows the bare layout
                // with no image or caption.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Process-wide cache shared by all legacy widgets. The static index means they all advance one
     * rotation together.
     */
    static class WidgetManager {
        private JSONArray feeds;
        private List<Bitmap> images = new ArrayList<Bitmap>();
        private static WidgetManager _instance;
        static int index = 0;

        private WidgetManager() {
        }

        /**
         * Synchronized so that concurrent first calls create only one instance.
         */
        public static final synchronized WidgetManager getInstance() {
            if (_instance == null) {
                _instance = new WidgetManager();
            }
            return _instance;
        }

        public JSONArray getFeeds() {
            return feeds;
        }

        public List<Bitmap> getImages() {
            return images;
        }

        public void setImages(List<Bitmap> images) {
            this.images = images;
        }

        /**
         * Requires feeds to be set. Calling it before setFeeds() throws a NullPointerException.
         */
        public int getNextIndex() {
            if (index == feeds.length()) {
                index = 0;
            }
            return index++;
        }

        public void setFeeds(JSONArray feeds) {
            this.feeds = feeds;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateRemoteAdapterV11(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // here we setup the intent which points to the StackWidgetService which will
        // provide the views for this collection.
        Intent intent = new Intent(context, StackWidgetService.class);
        // StackRemoteViewsFactory reads this id from the intent in its constructor.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // When intents are compared, the extras are ignored, so we need to embed the extras
        // into the data so that the extras will not be ignored.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);
        rv.setRemoteAdapter(appWidgetId, R.id.stack_view, intent);

        // The empty view is displayed when the collection has no items. It should be a sibling
        // of the collection view.
        rv.setEmptyView(R.id.stack_view, R.id.empty_view);

        // Here we setup the a pending intent template. Individuals items of a collection
        // cannot setup their own pending intents, instead, the collection as a whole can
        // setup a pending intent template, and the individual items can set a fillInIntent
        // to create unique behavior on an item to item basis.
        Intent postIntent = new Intent(context, DetailActivity.class);
        // Each item's fill-in intent is merged into this template when the item is tapped.
        postIntent.setAction("show_post");

        // Like the legacy path, the widget's id is the request code, so FLAG_CANCEL_CURRENT replaces
        // only this widget's earlier template and the other widgets keep theirs.
        PendingIntent postPendingIntent = PendingIntent.getActivity(context, appWidgetId, postIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        rv.setPendingIntentTemplate(R.id.stack_view, postPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
}
