/*
 * Supplies loaders that each produce a bitmap for one list position, reading the shared
 * BitmapCache first and otherwise fetching synchronously with ImageDownloader. onCreateLoader
 * fills the argument Bundle with a position and the path from the subclass's getImageURL, and the
 * loader reads these plus optional max width and height. Callers register views with setView; when
 * a load finishes with a bitmap, onLoadFinished looks up the view for that position and passes it
 * to setImageResult. The context and views are held weakly, so a collected view yields null rather
 * than being kept alive.
 */
package com.alvelio.viss.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.View;

import com.alvelio.viss.commons.bitmap.BitmapCache;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.bitmap.ImageUtil;

import java.lang.ref.WeakReference;

/**
 * Loader callbacks creating loaders that will download, resize and cache an
 * url linking to an image on the net. Use ImageDownloader to do the resizing.
 * 
 * Images are looked up in the shared BitmapCache instance first, so the cache
 * is shared between all activities using these loaders.
 */
public abstract class ImageAsyncTaskLoaderCallback implements
		LoaderManager.LoaderCallbacks<Bitmap> {
	private WeakReference<Context> contextRef;
	public static final String EXTRA_POSITION = "position";
	public static final String EXTRA_MAX_HEIGHT = "max_height";
	public static final String EXTRA_MAX_WIDTH = "max_width";
	/**
	 * Maps each position to the last view registered for it; setView replaces entries and nothing
	 * here removes them.
	 */
	SparseArray<WeakReference<View>> viewRefMap;

	public Context getContext() {
		return contextRef == null ? null : contextRef.get();
	}

	/**
	 * The tag marks which position a view now shows. Registering a recycled view for position 7
	 * after 3 leaves entry 3 pointing at it, but with tag 7 getView(3) returns null.
	 */
	public void setView(View view, int position) {
		view.setTag(position);
		viewRefMap.put(position, new WeakReference<View>(view));
	}

	public ImageAsyncTaskLoaderCallback(Context context) {
		this.contextRef = new WeakReference<Context>(context);
		viewRefMap = new SparseArray<WeakReference<View>>();
	}

	public abstract String getImageURL(int id, Bundle bundle);

	public int getObjectId(Loader<Bitmap> loader) {
		if (loader instanceof ImageWithCacheAsyncTaskLoader) {
			ImageWithCacheAsyncTaskLoader imageloader = (ImageWithCacheAsyncTaskLoader) loader;
			return imageloader.getPosition();
		}
		return -1;
	}

	@Override
	public void onLoadFinished(Loader<Bitmap> loader, Bitmap result) {
		// A null bitmap is dropped and setImageResult is not called.
		if (result != null) {
			int position = ((ImageWithCacheAsyncTaskLoader) loader).getPosition();
			if (getObjectId(loader) == position) {
				setImageResult(loader, result, getView(position));
			}
		}
	}

	public abstract void setImageResult(Loader<Bitmap> loader, Bitmap result,
			View view);

	@Override
	public void onLoaderReset(Loader<Bitmap> loader) {

	}

	/**
	 * Returns the registered view only while it is still reachable and its tag still equals the
	 * position, so a view since reused for another row gets no stale image; otherwise
	 * setImageResult receives null.
	 */
	private View getView(int position) {
		WeakReference<View> ref = viewRefMap.get(position);
		if (ref != null && ref.get() != null) {
			View view = ref.get();
			Integer pos = (Integer) view.getTag();
			if (pos == position) {
				return view;
			}
		}
		return null;
	}

	@Override
	public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
		if (args == null) {
			args = new Bundle();
		}
		// A caller's position wins; without one the loader id is used, so initLoader(5, null)
		// loads position 5 and asks getImageURL(5, args) for its path.
		if (!args.containsKey(EXTRA_POSITION)) {
			args.putInt(EXTRA_POSITION, id);
		}
		int pos = args.getInt(EXTRA_POSITION);
		args.putString(
				ImageWithCacheAsyncTaskLoader.EXTRA_IMAGE_PATH,
				getImageURL(pos,args));
		ImageWithCacheAsyncTaskLoader loader = new ImageWithCacheAsyncTaskLoader(
				contextRef.get(), args);
		return loader;

	}

	public static class ImageWithCacheAsyncTaskLoader extends
			SimpleAsyncTaskLoader<Bitmap> {
		protected final static String EXTRA_IMAGE_PATH = "image_path";
		private String imagePath;
		public int position;
		private int width = 0;
		private int height = 0;
		private Context context;

		public ImageWithCacheAsyncTaskLoader(Context context,
				Bundle arguments
				) {
			super(context);
			imagePath = arguments.getString(EXTRA_IMAGE_PATH);
			position = arguments.getInt(EXTRA_POSITION);
			// Missing bounds read as 0, which turns off scaling of cached bitmaps.
			width = arguments.getInt(EXTRA_MAX_WIDTH);
			height = arguments.getInt(EXTRA_MAX_HEIGHT);
			// A retained loader outlives its activity, so it keeps only the application context.
			this.context = context.getApplicationContext();
		}

		@Override
		public Bitmap loadInBackground() {
			// Retrieve the image from the cache if possible
			Bitmap bitmap = BitmapCache.getInstance().get(context, imagePath,
					width, height);
			if (bitmap != null) {
				int imageHeight = bitmap.getHeight();
				int imageWidth = bitmap.getWidth();
				// Scaling happens only when both bounds are set and the cached image exceeds both;
				// each side is multiplied by the factor from ImageUtil.getScaleToFill and
				// truncated to int.
				if (height > 0 && width > 0
						&& imageHeight > height && imageWidth > width) {
					float scale = ImageUtil.getScaleToFill(imageWidth,
							imageHeight, width, height);
					bitmap = Bitmap.createScaledBitmap(bitmap,
							(int) (imageWidth * scale),
							(int) (imageHeight * scale), false);
				}
			} else {

				// On a cache miss the image is fetched synchronously on the loader's background
				// thread, with the same bounds handed to the downloader.
				ImageDownloader downloader = new ImageDownloader(context);
				downloader.setMaxDimension(width, height);

				bitmap = downloader.syncDownload(imagePath);

			}
			// Return the result
			return bitmap;
		}

		public int getPosition() {
			return position;
		}
		/**
		 * Releases the resources held by a loaded result.
		 */
		@Override
		protected void onReleaseResources(Bitmap result) {
			super.onReleaseResources(result);
		}
	}

}
