/*
 * Decodes bitmaps from input streams with BitmapFactory, without padding rectangles, using the
 * given options.
 */
package com.alvelio.viss.commons.bitmap.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class StreamBitmapDecoder extends BitmapDecoder<InputStream> {
    @Override
    protected Bitmap decode(InputStream src, BitmapFactory.Options options) {
        return BitmapFactory.decodeStream(src, null, options);
    }
}
