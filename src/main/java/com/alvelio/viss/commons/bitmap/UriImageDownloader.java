/*
 * Loads images for Uri keys through UriUtil, using the downloader's context.
 */
package com.alvelio.viss.commons.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.alvelio.viss.commons.UriUtil;

import java.io.IOException;

public class UriImageDownloader extends SimpleImageDownloader<Uri> {
    public UriImageDownloader(Context context) {
        super(context);
    }

    @Override
    Bitmap downloadBitmap(Uri url) {
        Bitmap bmp = null;
        try {
            bmp = UriUtil.getBitmap(contextRef.get(), url);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }
}
