/*
 * Downloads an image from a URL with HttpURLConnection, decodes it at full size through
 * ImageUtil.getImage and stores the result in the shared BitmapCache, keyed by the URL. When
 * memory is already low, the decode is serialized on a class-wide lock. Otherwise an
 * OutOfMemoryError marks memory as low, requests a garbage collection and retries the decode once.
 * Any exception is logged and the method returns null.
 */
package com.alvelio.viss.commons.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.alvelio.viss.commons.DeviceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader extends SimpleImageDownloader<String> {
	public ImageDownloader(Context context) {
    	super(context);
	}
	
	Bitmap downloadBitmap(String url) {
        HttpURLConnection urlConnection = null;
        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.connect();
            final int statusCode = urlConnection.getResponseCode();
            // A non-OK status is only logged; the response body is still read and decoded below.
            if (statusCode != HttpURLConnection.HTTP_OK) {
            	Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url);
            }

            Bitmap bm;
            InputStream inputStream = null;
            try {
                inputStream = urlConnection.getInputStream();
                boolean isMemoryLow = DeviceUtil.isMemoryLow();
              	if(isMemoryLow) {
                	// While memory is low, holding the class lock lets only one download decode at
                	// a time.
                	synchronized (ImageDownloader.class) {
                		bm = ImageUtil.getImage(new FlushedInputStream(inputStream), -1, -1);
					}
                } else {
                	try {
                		bm = ImageUtil.getImage(new FlushedInputStream(inputStream), -1, -1);
                    } catch (OutOfMemoryError e) {
                  	  	e.printStackTrace();
                  	  	DeviceUtil.onMemoryLow();
                  	  	System.gc();
                  	  	bm = ImageUtil.getImage(new FlushedInputStream(inputStream), -1, -1);
                    }
                }
              	
              	if (bm != null) {              
                    // The URL string is the cache key, so a later BitmapCache.get with the same
                    // string finds this bitmap; BitmapCache.init must have run before this point.
                    BitmapCache.getInstance().set(contextRef.get(), url, bm);
              	}
              	
              	return bm;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (final IOException e) {
        	Log.w(ImageUtil.class.getSimpleName(), "I/O error while retrieving bitmap from " + url, e);
        } catch (final IllegalStateException e) {
        	Log.w(ImageUtil.class.getSimpleName(), "Incorrect URL: " + url);
        } catch (Exception e) {
        	Log.w(ImageUtil.class.getSimpleName(), "Error while retrieving bitmap from " + url, e);
        } finally {
            if (urlConnection != null) {
                // Disconnect runs on every path, after the inner finally has closed the stream.
                urlConnection.disconnect();
            }
        }
        // Reached only when one of the catches above has handled an exception.
        return null;
    }
}
