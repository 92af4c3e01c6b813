package com.alvelio.viss.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that keeps its last result, delivers it again when restarted, and loads when
 * started without one. Results no longer in use go to onReleaseResources().
 */
public abstract class SimpleAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

	private D data;

	public SimpleAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D newData) {
		if (isReset()) {
			if (newData != null) {
				onReleaseResources(newData);
			}
			return;
		}
		D oldData = data;
		data = newData;
		if (isStarted()) {
			super.deliverResult(newData);
		}
		if (oldData != null && oldData != newData) {
			onReleaseResources(oldData);
		}
	}

	@Override
	protected void onStartLoading() {
		if (data != null) {
			deliverResult(data);
		}
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(D canceledData) {
		super.onCanceled(canceledData);
		if (canceledData != null) {
			onReleaseResources(canceledData);
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (data != null) {
			onReleaseResources(data);
			data = null;
		}
	}

	/**
	 * Frees what a result holds once it is no longer delivered. Nothing to free by default.
	 */
	protected void onReleaseResources(D data) {
	}
}
