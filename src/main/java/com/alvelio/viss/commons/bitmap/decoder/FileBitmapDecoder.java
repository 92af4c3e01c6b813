/*
 * Decodes bitmaps from file paths, passing the shared sampling options straight to BitmapFactory.
 */
package com.alvelio.viss.commons.bitmap.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FileBitmapDecoder extends BitmapDecoder<String> {
    @Override
    protected Bitmap decode(String src, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(src, options);
    }
}
