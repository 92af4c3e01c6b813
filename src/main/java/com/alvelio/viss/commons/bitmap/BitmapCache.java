package com.alvelio.viss.commons.bitmap;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.alvelio.viss.commons.DeviceUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Process-wide singleton around a disk-only BitmapLruCache. Each init call should be matched by
 * one release or releaseCache call; retainCount counts the unmatched ones.
 */
public class BitmapCache {
	private static BitmapCache _instance;
	private final boolean usePrimaryCache = false;

	private static final String IMAGE_CACHE_DIR = "viss_cache";

	/**
	 * Number of init calls not yet matched by releaseCache. mCache is dropped when this reaches
	 * zero.
	 */
	AtomicInteger retainCount = new AtomicInteger();
	private BitmapLruCache mCache = null;

	public interface BitmapCacheAdapter {
		public void onCacheReturn(Bitmap bitmap);
	}

	public BitmapCache() {

	}

	public synchronized void init(Context context) {
		if(mCache == null) {
			File cacheDir = getDiskCacheDir(context, IMAGE_CACHE_DIR);
			// Create directory if it doesn't exist/recreate if not a directory
			if (cacheDir.exists()) {
				if (!cacheDir.isDirectory()) {
					cacheDir.delete();
				}
			}
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}

			// usePrimaryCache is constant false, so only the disk cache under cacheDir is
			// enabled.
			mCache = new BitmapLruCache.Builder(context)
			.setMemoryCacheEnabled(usePrimaryCache)
			.setDiskCacheEnabled(true)
			.setMemoryCacheMaxSizeUsingHeapSize(0.2f)
			.setDiskCacheLocation(cacheDir)
			.build();
		}

		// Incremented on every call, even when mCache already exists, so each init needs its own
		// release. init and releaseCache hold the same lock, so a release can't clear the cache
		// between the check above and this count.
		retainCount.incrementAndGet();
	}

	// Returns a subdirectory named uniqueName in the external cache directory, or in the internal one if external is unavailable
	private static File getDiskCacheDir(Context context, String uniqueName) {
	    boolean externalStorageAvailable = false;
	    // Check if media is mounted or storage is built-in, if so, try and use cache dir external storage
	    if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
	            && context.getExternalCacheDir() != null) {
	        externalStorageAvailable = true;
	    }

	    final String cachePath =
	            externalStorageAvailable ? context.getExternalCacheDir().getPath() :
	            context.getCacheDir().getPath();
	    return new File(cachePath + File.separator + uniqueName);
	}

	public static BitmapCache getInstance() {
        synchronized (BitmapCache.class) {
			if(_instance == null) {
				_instance = new BitmapCache();
			}
		}
        return _instance;
    }

	public static void release(Context context) {
        // The count is decremented on a new thread, so it may still be unchanged when release
        // returns.
        Thread releaseCache = new Thread() {
        	@Override
        	public void run() {
        		if(_instance != null) {
        			_instance.releaseCache();
        		}
        	}
        };
        releaseCache.start();
    }

	public synchronized void releaseCache() {
		// Only the call that brings the count to zero clears mCache. After that, reads find no
		// cache and return null until init runs again.
		if(retainCount.decrementAndGet() == 0) {
			mCache = null;
		}
	}

	public void set(Context context, String id, Bitmap bmp) {
		getCache().put(id, bmp);
	}

	private BitmapLruCache getCache() {
		synchronized (BitmapCache.class) {
			if(mCache == null) {
				Log.e(getClass().getSimpleName(), "Cache variable not yet init");
			}
		}
		return mCache;
	}

	public void get(Context context, String id, BitmapCacheAdapter adapter, int w, int h) {
		// On Honeycomb and later, plain execute runs tasks one at a time. Naming the thread pool
		// keeps several cache reads running in parallel.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new GetCacheAsyncTask(adapter, w, h).execute(id);
        } else {
        	getHoneycomb(context, id, adapter, w, h);
        }
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void getHoneycomb(Context context, String id, BitmapCacheAdapter adapter, int w, int h) {
		new GetCacheAsyncTask(adapter, w, h).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
	}

	/**
	 * Blocking read that returns null when the cache is unset or holds no entry for id. Under low
	 * memory, decodes are serialized on the class lock. After an OutOfMemoryError it flags low
	 * memory and retries once under that lock.
	 */
	public Bitmap get(Context context, String id, int w, int h) {
		CacheableBitmapDrawable bmp = null;
		// BitmapLruCache refuses disk reads on the main thread; callers there get no cached bitmap.
		if (Looper.myLooper() == Looper.getMainLooper()) return null;
		boolean isMemoryLow = DeviceUtil.isMemoryLow();
		try {
			if (isMemoryLow) {
				synchronized (BitmapCache.class) {
					bmp = getCacheableBitmapDrawable(getCache(), id, w, h);
				}
			} else {
				bmp = getCacheableBitmapDrawable(getCache(), id, w, h);
			}
		} catch (OutOfMemoryError e) {
			synchronized (BitmapCache.class) {
				DeviceUtil.onMemoryLow();
				bmp = getCacheableBitmapDrawable(getCache(), id, w, h);
			}
		}
		return bmp != null ? bmp.getBitmap() : null;
	}

	private CacheableBitmapDrawable getCacheableBitmapDrawable(BitmapLruCache cache, String id, int w, int h) {
		CacheableBitmapDrawable bmp = null;
		if(cache != null && cache.contains(id)) {
			// Read only the bounds first to compute the sample size
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			cache.get(id, options);

			// Example: stored 1000x800, requested 250x100 gives max(0.25, 0.125) = 0.25, so
			// inSampleSize is 4.
			float scale = ImageUtil.getScaleToFill(options.outWidth, options.outHeight, w, h);

			// Decode with RGB_565, downsampled to the requested size
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
			decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

			if (scale < 1) {
				// The cast truncates, so a scale of 0.3 gives a sample size of 3, not 3.33.
				decodeOptions.inSampleSize = (int) (1.0/scale);
			}

			bmp = cache.get(id, decodeOptions);
		}
		return bmp;
	}

	private class GetCacheAsyncTask extends AsyncTask<String, Void, Bitmap> {
		int width;
		int height;
		BitmapCacheAdapter adapter;
		public GetCacheAsyncTask(BitmapCacheAdapter adapter, int width, int height) {
			this.adapter = adapter;
			this.width = width;
			this.height = height;
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			// Null context is passed because get never reads it.
			return BitmapCache.this.get(null, params[0], width, height);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			adapter.onCacheReturn(result);
		}
	}
}
