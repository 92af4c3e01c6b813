/*
 * Loads images by key of type T and hands each to a callback adapter, first trying the shared
 * BitmapCache and downloading only on a miss. download queues a DownloadCommand whose cache
 * callback either delivers a scaled cache hit or calls forceDownload. In task modes, downloads for
 * the same key share one BitmapDownloaderTask kept in taskMap. Each task delivers its result only
 * to adapters still pointing at it, then removes its map entry. Subclasses supply downloadBitmap,
 * which task modes run on a background thread.
 */
package com.alvelio.viss.commons.bitmap;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SimpleImageDownloader<T> {
    /**
     * Only NO_ASYNC_TASK changes the download path: it downloads synchronously on the caller's
     * thread. Both other modes use tasks, and only CORRECT drops results for adapters that have
     * moved on to another task.
     */
    public static enum ImageDownloadMode {
        NO_ASYNC_TASK,
        NO_DOWNLOADED_DRAWABLE,
        CORRECT
    }
    protected ImageDownloadMode mode = ImageDownloadMode.CORRECT;

    protected ArrayList<DownloadCommand> commands;
    protected WeakReference<Context> contextRef;
    /**
     * One live task per key; cancelled tasks can stay here until executeTask replaces them.
     */
    private HashMap<T, BitmapDownloaderTask> taskMap;

    /**
     * -1 in both limits disables scaling in getScaledBitmap.
     */
    protected int maxWidth = -1;
    private int maxHeight = -1;

    public SimpleImageDownloader(Context context) {
        this.commands = new ArrayList<DownloadCommand>();
        this.taskMap = new HashMap<T, BitmapDownloaderTask>();
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * A null or empty key skips the cache and reports a null bitmap at once.
     */
    public void download(T url, ImageDownloaderAdapter adapter) {
        if (url != null && getURLString(url).length() != 0) {
            DownloadCommand command = new DownloadCommand(url, adapter);
            commands.add(command);
            command.run();
        } else {
            if (adapter != null) {
                adapter.onImageDownloaded(null);
            }
        }
    }

    /**
     * Blocks the caller: a cache miss downloads on the current thread and does not touch taskMap
     * or any adapter.
     */
    public Bitmap syncDownload(T url) {
        Bitmap bitmap;
        if (url == null) {
            bitmap = null;
        } else {
            bitmap = BitmapCache.getInstance().get(contextRef.get(), getURLString(url), maxWidth, maxWidth);
            if (bitmap == null)
                bitmap = safeDownloadBitmap(url);
        }
        return bitmap;
    }

    String getURLString(T url) {
        return url.toString();
    }

    protected void forceDownload(T url, ImageDownloaderAdapter adapter) {
        if (url == null) {
            adapter.onImageDownloaded(null);
        } else if (cancelPotentialDownload(url, adapter)) {
            switch (mode) {
                case NO_ASYNC_TASK:
                    Bitmap bitmap = safeDownloadBitmap(url);
                    adapter.onImageDownloaded(bitmap);
                    break;
                default:
                    executeTask(url, adapter);
                    break;
            }
        }
    }

    /**
     * Joins a running task for the same key instead of downloading twice; a cancelled entry is
     * replaced by a fresh task.
     */
    private void executeTask(T url, ImageDownloaderAdapter adapter) {
        BitmapDownloaderTask task = null;
        BitmapDownloaderTask canceledTask = null;
        if (taskMap.containsKey(url)) {
            task = taskMap.get(url);
            if (!task.isCancelled()) {
                task.addAdapter(adapter);
                return;
            }
            canceledTask = task;
        }
        task = new BitmapDownloaderTask();
        task.addAdapter(adapter);
        // Move the adapters still waiting on a cancelled task to the new one
        if (canceledTask != null) {
            HashSet<ImageDownloaderAdapter> adapters = canceledTask.getAdapters();
            for (ImageDownloaderAdapter otherAdapter:adapters) {
                task.addAdapter(otherAdapter);
            }
        }
        // Registering before execution lets later requests for the same key join this task.
        taskMap.put(url, task);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeNewTaskHoneycomb(task, url);
        } else {
            executeNewTask(task, url);
        }
    }

    private void executeNewTask(BitmapDownloaderTask task, T url) {
        task.execute(url);
    }

    /**
     * Returns false if the adapter already waits on this url. For another url the adapter leaves
     * its task, which is cancelled once no adapter waits on it. A task whose url is still null has
     * not started its background work and counts as another url. A null adapter waits on nothing.
     */
    private static boolean cancelPotentialDownload(Object url, ImageDownloaderAdapter adapter) {
        SimpleImageDownloader.BitmapDownloaderTask bitmapDownloaderTask = adapter == null ? null : adapter.getTask();
        if (bitmapDownloaderTask != null) {
            Object bitmapUrl = bitmapDownloaderTask.url;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                HashSet<ImageDownloaderAdapter> waiting = bitmapDownloaderTask.getAdapters();
                if (waiting != null)
                    waiting.remove(adapter);
                // A null set means the task already delivered its result; an empty set means no
                // adapter still wants it, so the download is stopped.
                if (waiting == null || waiting.isEmpty())
                    bitmapDownloaderTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Created on first use and shared by every downloader instance, with one thread per available
     * processor.
     */
    private static ExecutorService executor;
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void executeNewTaskHoneycomb(BitmapDownloaderTask task, T url) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }
        task.executeOnExecutor(executor, url);
    }

    /**
     * Lets the next request for this key start a fresh download instead of joining a finished
     * task.
     */
    protected void onTaskFinished(Object url) {
        taskMap.remove(url);
    }
    public void setMaxDimension(int width, int height) {
        this.maxWidth = width;
        this.maxHeight = height;
    }

    /**
     * Only shrinks: a scale of 0.5 turns 2000x1000 into 1000x500, while a scale of 1 or more
     * returns the bitmap unchanged.
     */
    protected Bitmap getScaledBitmap(Bitmap bitmap) {
        if (bitmap != null && (maxHeight > 0 || maxWidth > 0)) {
            float scale = ImageUtil.getScaleToFill(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);
            if (scale < 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*scale), (int)(bitmap.getHeight()*scale), false);
            }
        }
        return bitmap;
    }

    /**
     * On OutOfMemoryError it requests garbage collection and retries once; if the retry also runs
     * out of memory, null is returned.
     */
    Bitmap safeDownloadBitmap(T url, boolean isRetry) {
        Bitmap bmp = null;
        try {
            bmp = downloadBitmap(url);
            if (bmp == null) {
                Log.e(getClass().getSimpleName(), String.format("Null Bitmap return from %s", url.toString()));
            } else {
                bmp = getScaledBitmap(bmp);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (!isRetry) {
                System.gc();
                bmp = safeDownloadBitmap(url, true);
            }
        }
        return bmp;
    }

    protected Bitmap safeDownloadBitmap(T url) {
        return safeDownloadBitmap(url, false);
    }

    public void setMode(ImageDownloadMode mode) {
        this.mode = mode;
    }

    /**
     * Commands are flagged rather than removed from the cache, so callbacks that arrive later see
     * the flag and do nothing.
     */
    public void cancelAllDownload() {
        for (BitmapDownloaderTask task: taskMap.values()) {
            task.cancel(true);
        }
        for (DownloadCommand command:commands) {
            command.cancel();
        }
        commands.clear();
    }

    /**
     * Runs on a background thread in task modes; returning null is logged and passed on as a null
     * bitmap.
     */
    abstract Bitmap downloadBitmap(T url);

    /**
     * Tracks one pending cache lookup so cancelAllDownload can silence its callback.
     */
    class DownloadCommand implements Runnable {
        private T url;
        private ImageDownloaderAdapter adapter;
        private boolean canceled;

        boolean isCanceled() {
            return this.canceled;
        }

        void cancel() {
            this.canceled = true;
        }

        public DownloadCommand(T url, ImageDownloaderAdapter adapter) {
            this.url = url;
            this.adapter = adapter;
        }

        @Override
        public void run() {
            BitmapCache.getInstance().get(contextRef.get(), getURLString(url), new BitmapCache.BitmapCacheAdapter() {
                @Override
                public void onCacheReturn(Bitmap bitmap) {
                    if (!isCanceled()) {
                        if (bitmap != null) {
                            if (adapter != null)
                                adapter.onImageDownloaded(getScaledBitmap(bitmap));
                        } else {
                            forceDownload(url, adapter);
                        }
                    }
                }
            }, maxWidth, maxWidth);
            // Removed right after the lookup is issued, so it stays in commands only while get has
            // not returned.
            commands.remove(this);
        }
    }

    /**
     * Shared by all adapters waiting on one key; its url stays null until doInBackground starts.
     */
    private class BitmapDownloaderTask extends AsyncTask<T, Void, Bitmap> {
        T url;
        private HashSet<ImageDownloaderAdapter> adapters = new HashSet<ImageDownloaderAdapter>();

        /**
         * Points the adapter at this task, which is how cancelPotentialDownload and onPostExecute
         * later tell current tasks from stale ones.
         */
        void addAdapter(ImageDownloaderAdapter adapter) {
            if (adapter != null)
                adapter.setTask(this);
            adapters.add(adapter);
        }

        HashSet<ImageDownloaderAdapter> getAdapters() {
            return adapters;
        }

        @Override
        protected Bitmap doInBackground(T... params) {
            url = params[0];
            return safeDownloadBitmap(url);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task still walks its adapters but hands them null.
            if (isCancelled()) {
                bitmap = null;
            }
            for (ImageDownloaderAdapter adapter:adapters) {
                if (adapter != null) {
                    BitmapDownloaderTask bitmapDownloaderTask = adapter.getTask();
                    // An adapter that has since been moved to another task is skipped in CORRECT
                    // mode so an older result cannot replace a newer one.
                    if (this == bitmapDownloaderTask || mode != ImageDownloadMode.CORRECT) {
                        adapter.onImageDownloaded(bitmap);
                    } else {
                        Log.d(getClass().getSimpleName(), "Bitmap Downloader Task not match");
                    }
                } else {
                    Log.d(getClass().getSimpleName(), "Null Adapter");
                }
            }
            // Nulling the set marks the task as finished for cancelPotentialDownload.
            adapters = null;
            onTaskFinished(url);
        }
    }

    /**
     * A black placeholder that holds its task weakly, so the drawable does not keep a finished
     * task alive.
     */
    static protected class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<SimpleImageDownloader.BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(SimpleImageDownloader.BitmapDownloaderTask bitmapDownloaderTask) {
            super(Color.BLACK);
            bitmapDownloaderTaskReference = new WeakReference<SimpleImageDownloader.BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public SimpleImageDownloader.BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    static public abstract class ImageDownloaderAdapter {
        public abstract void onImageDownloaded(Bitmap bitmap);
        /**
         * The last task this adapter was added to, or null if it never joined one.
         */
        private SimpleImageDownloader.BitmapDownloaderTask task = null;
        public final SimpleImageDownloader.BitmapDownloaderTask getTask() {
            return this.task;
        }
        public final void setTask(SimpleImageDownloader.BitmapDownloaderTask task) {
            this.task = task;
        }
    }

    static protected class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        // When the underlying skip makes no progress, read one byte to tell end of stream apart
        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            // Example: asked to skip 10 when the wrapped skip returns 0, one byte is read and
            // counted as 1 skipped; a read of -1 ends the loop early.
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break;
                    } else {
                        bytesSkipped = 1;
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
}
