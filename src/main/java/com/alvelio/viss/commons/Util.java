package com.alvelio.viss.commons;

import android.database.Cursor;
import android.provider.MediaStore;

public abstract class Util {

	/**
	 * Reads the DATA column of the first row. It throws if that column is absent from the cursor.
	 * A null cursor or one with no rows gives null.
	 */
	public static String getPathFromGallery(Cursor cursor) {
		if (cursor == null)
			return null;
		// Get the column
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// Move to the first row
		if (!cursor.moveToFirst())
			return null;
		// Get the column's content
		return cursor.getString(column_index);
	}

}
