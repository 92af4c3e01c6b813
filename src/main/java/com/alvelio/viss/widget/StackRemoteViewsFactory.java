package com.alvelio.viss.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.alvelio.viss.R;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.model.Feed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The factory that binds the widget items to their data
 *
 */
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Thumbnails for the first ten feed entries, in feed order, so images.get(i) belongs to feeds
     * entry i. The list can be shorter than getCount(), and getViewAt() covers that gap.
     */
    private List<Bitmap> images;
    private Context mContext;
    private JSONArray feeds;
    private int mAppWidgetId;

    public StackRemoteViewsFactory(Context context, Intent intent) {
        images = new ArrayList<Bitmap>();
        feeds = new JSONArray();
        mContext = context;
        // Falls back to INVALID_APPWIDGET_ID when the launching intent carries no widget id.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    public void onCreate() {
    }

    /**
     * Releases the thumbnails and empties the feed, so getCount() returns 0 if the collection is
     * queried again.
     */
    public void onDestroy() {
        for (Bitmap bitmap : images) {
            if (! bitmap.isRecycled()) bitmap.recycle();
        }
        images.clear();
        feeds = new JSONArray();
    }

    public int getCount() {
        // Capped at ten to match the ten thumbnails downloaded in onDataSetChanged(). For example,
        // 25 entries give 10 items and 3 entries give 3.
        return Math.min(10, feeds.length());
    }

    public RemoteViews getViewAt(int position) {
        // position will always range from 0 to getCount() - 1.

        // Construct a remote views item based on the app widget item XML file, and set the
        // text based on the position.
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);
        Bitmap bitmap = null;
        // A position with no downloaded thumbnail gets a null bitmap instead of an
        // IndexOutOfBoundsException.
        if (position < images.size()) {
            bitmap = images.get(position);
        }
        rv.setImageViewBitmap(R.id.widget_item, bitmap);

        // Update the caption text
        String caption = feeds.optJSONObject(position).optString("post_caption");
        rv.setTextViewText(R.id.textViewCaption, caption);
        // optString() gives an empty string for a missing caption, and the caption view is then
        // hidden rather than shown blank.
        rv.setViewVisibility(R.id.textViewCaption, (caption.length() == 0) ? View.GONE : View.VISIBLE);

        // Next, set a fill-intent, which will be used to fill in the pending intent template
        // that is set on the collection view in WidgetProvider.
        Bundle extras = new Bundle();

        JSONObject post = new JSONObject();

        try {
            post.put("_id", feeds.optJSONObject(position).optString("_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }


        extras.putString("post", post.toString());
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        // Make it possible to distinguish the individual on-click
        // action of a given item
        rv.setOnClickFillInIntent(R.id.widget_item, fillInIntent);

        // Return the remote views object.
        try {
            System.out.println("Loading view " + position);
            // Each item takes at least 500 ms to return, so a full stack of ten takes about five
            // seconds to bind.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return rv;
    }

    public RemoteViews getLoadingView() {
        // You can create a custom loading view (for instance when getViewAt() is slow.) If you
        // return null here, you will get the default loading view.
        return null;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public long getItemId(int position) {
        // Ids are the positions, so they always fall in 0 to 9.
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

    public void onDataSetChanged() {
        // This is triggered when you call AppWidgetManager notifyAppWidgetViewDataChanged
        // on the collection view corresponding to this factory. You can do heavy lifting in
        // here, synchronously. For example, if you need to process an image, fetch something
        // from the network, etc., it is ok to do it here, synchronously. The widget will remain
        // in its current state while work is being done here, so you don't need to worry about
        // locking up the widget.

        final CountDownLatch loaded = new CountDownLatch(1);
        Feed.requestFeed(0, 10, new Feed.ScopeFeedLoadCommand("popular", "all",
                null), new Feed.FeedCallback() {
            @Override
            public void onComplete(Feed feed, JSONResult result, JSONRequest request) {
                if (feed != null) {

                        // The previous feed's bitmaps are recycled before being replaced, so only
                        // the current feed's thumbnails stay in memory.
                        for (Bitmap bitmap : images) {
                            if (! bitmap.isRecycled()) bitmap.recycle();
                        }
                        images.clear();

                        feeds = feed.getJSONArray();
                }
                loaded.countDown();
            }
        });
        try {
            loaded.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

                        ImageDownloader imageDownloader = new ImageDownloader(mContext);
                        // Same ten-item limit as getCount(). Each add keeps images in step with
                        // feeds by index.
                        for (int i = 0; i < Math.min(10, feeds.length()); i++) {
                            JSONObject feed = feeds.optJSONObject(i);
                            Bitmap b = imageDownloader.syncDownload(feed.optJSONObject("images").optString("thumb"));
                            StackRemoteViewsFactory.this.images.add(b);
                        }
    }

}
