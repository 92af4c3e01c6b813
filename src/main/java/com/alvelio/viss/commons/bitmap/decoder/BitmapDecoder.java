/*
 * Decodes a bitmap from a source of type T, optionally downsampling it to fit size limits. When a
 * limit is set, a bounds-only pass reads the image size first. That size then sets the sample size
 * and RGB_565 format for the real decode.
 */
package com.alvelio.viss.commons.bitmap.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alvelio.viss.commons.DeviceUtil;
import com.alvelio.viss.commons.bitmap.ImageUtil;

abstract class BitmapDecoder<T> {
    public Bitmap getBitmap(T src, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = null;
        // With both limits at -1, options stays null and the image decodes at full size in the
        // default format.
        if (maxWidth != -1 || maxHeight != -1) {
            BitmapFactory.Options boundOptions = new BitmapFactory.Options();
            boundOptions.inJustDecodeBounds = true;
            decode(src,  boundOptions);

            int imageHeight = boundOptions.outHeight;
            int imageWidth = boundOptions.outWidth;

            float scale = ImageUtil.getScaleToFill(imageWidth, imageHeight, maxWidth, maxHeight);

            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            if (scale < 1) {
                // The sample size truncates toward larger output: a scale of 0.3 gives 3.33, so 3.
                options.inSampleSize = (int)(1./scale);
            }
        }

        boolean memoryLow = DeviceUtil.isMemoryLow();
        Bitmap bitmap;
        if (memoryLow) {
            // When memory is low, decodes are serialized on a shared lock so they cannot run
            // concurrently and their peak memory use cannot add up.
            synchronized(ImageUtil.class) {
                bitmap = this.decode(src, options);
            }
        } else {
            bitmap = this.decode(src, options);
        }
        return bitmap;
    }
    protected abstract Bitmap decode(T src, BitmapFactory.Options options);
}
