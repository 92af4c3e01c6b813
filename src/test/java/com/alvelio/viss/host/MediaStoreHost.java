package com.alvelio.viss.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone's media store, as far as the app's photo paths need it: a picked picture's content URI
 * gives its file (DATA column), and a scanned file gets a content URI. Tests register it with
 * Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY).
 */
public class MediaStoreHost extends ContentProvider {
	/** The file every queried picture stands for. */
	public static String path;
	/** Files scanned by content URI. */
	public static final Map<Uri, File> scanned = new HashMap<>();

	@Override
	public Bundle call(String method, String file, Bundle extras) {
		Uri uri = Uri.parse("content://media/external/file/" + (scanned.size() + 1));
		scanned.put(uri, new File(file));
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, uri);
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
		cursor.addRow(new Object[] {path});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
