package com.alvelio.viss.commons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

public class UriConverter {

	public static interface UriConverterAdapter {
		public void onComplete(Cursor cursor);
	}

	/**
	 * Queries the path column for the given Uri and passes the cursor to the
	 * adapter (depending on version called immediately or upon cursor loading
	 * completed).
	 * 
	 * @param context
	 * @param uri
	 * @param adapter
	 */
	@SuppressLint("NewApi")
	public static void queryPathFromImageUri(Context context, Uri uri, final UriConverterAdapter adapter) {

		String[] projection = { MediaStore.Images.Media.DATA };// path on device

		// Before Honeycomb the query runs synchronously on the caller's thread, and the adapter
		// owns the returned cursor, which may be null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			adapter.onComplete(cursor);
		} else {
			// The application context keeps the loader from holding the caller's context.
			CursorLoader loader = new CursorLoader(context.getApplicationContext(), uri, projection, null, null, null);
			loader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
				@Override
				public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
					// The listener removes itself so that later reloads do not call the adapter
					// again.
					loader.unregisterListener(this);
					adapter.onComplete(cursor);
					// The cursor is closed as soon as onComplete returns, so the adapter must read
					// it inside the callback and not keep it. It is null when the query failed.
					if (cursor != null)
						cursor.close();
				}
			});
			loader.startLoading();
		}
	}

}
