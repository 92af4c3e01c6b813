package com.alvelio.viss.commons;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class UriUtil {

	/**
	 * Decodes the image behind a file or content Uri. The context is only needed for content
	 * Uris. Returns null when the data is not an image.
	 */
	public static Bitmap getBitmap(Context context, Uri uri) throws IOException {
		InputStream in;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			in = new FileInputStream(uri.getPath());
		} else {
			if (context == null) {
				throw new IOException("No context to open " + uri);
			}
			in = context.getContentResolver().openInputStream(uri);
		}
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}
}
