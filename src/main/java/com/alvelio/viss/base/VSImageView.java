/*
 * An ImageView that fills itself from a URL. Each loadWithUrl call creates a new ImageDownloader
 * and passes it the inner adapter. When the downloader reports a bitmap, the adapter shows it and
 * then forwards it to the optional delegate adapter, which holds a reference back to this view.
 */
package com.alvelio.viss.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.bitmap.SimpleImageDownloader;

public class VSImageView extends ImageView {

	/**
	 * Callers subclass this to learn when the image arrives. getImageView returns the view that
	 * loaded it, which loadWithUrl sets before the download starts.
	 */
	public static abstract class VSImageViewAdapter {
		private VSImageView imageView = null;

		public VSImageViewAdapter() {
		}

		public final VSImageView getImageView() {
			return imageView;
		}

		public final void setImageView(VSImageView imageView) {
			this.imageView = imageView;
		}

		public abstract void onImageDownloaded(Bitmap bitmap);
	}

	private ImageDownloader imageDownloader;
	private VSImageViewAdapter delegateAdapter = null;

	public VSImageView(Context context) {
		super(context);
	}

	public VSImageView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	public void loadWithUrl(String url, VSImageViewAdapter delegateAdapter) {
		this.delegateAdapter = delegateAdapter;
		// delegateAdapter must not be null here, because setImageView is called on it.
		delegateAdapter.setImageView(this);
		imageDownloader = new ImageDownloader(getContext());
		imageDownloader.download(url, imageDownloadAdapter);
	}

	/**
	 * This overload leaves delegateAdapter as it is, so a delegate set by an earlier call still
	 * receives later bitmaps.
	 */
	public void loadWithUrl(String url) {
		imageDownloader = new ImageDownloader(getContext());
		imageDownloader.download(url, imageDownloadAdapter);
	}

	private SimpleImageDownloader.ImageDownloaderAdapter imageDownloadAdapter = new SimpleImageDownloader.ImageDownloaderAdapter() {

		@Override
		public void onImageDownloaded(Bitmap bitmap) {
			// The bitmap is shown before the delegate is told, so the delegate sees the view
			// already showing it.
			setImageBitmap(bitmap);
			Log.d("debug", "VSImageView onImageDownloaded");
			if (delegateAdapter != null) {
				delegateAdapter.onImageDownloaded(bitmap);
			}
		}
	};
}
