/*
 * Static helpers for images: JPEG encoding to bytes or to a file in the public Pictures directory,
 * decoding files and streams through lazily created shared decoders, EXIF-based rotation of photos
 * loaded for upload, and turning a picked image Uri into a local file path. queryImagePathFromUri
 * picks its path by Uri scheme. Content Uris are resolved through a cursor query and file Uris are
 * converted directly. Any other Uri is downloaded with ImageDownloader, saved as a JPEG and
 * reported by its saved path. Results reach callers through ImageCallback and
 * OnImagePathLoadedListener.
 */
package com.alvelio.viss.commons.bitmap;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import com.alvelio.viss.commons.UriConverter;
import com.alvelio.viss.commons.Util;
import com.alvelio.viss.commons.bitmap.decoder.FileBitmapDecoder;
import com.alvelio.viss.commons.bitmap.decoder.StreamBitmapDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ImageUtil {
	/**
	 * Bounds passed to the file decoder when getImageFile loads a photo.
	 */
	final static int UPLOAD_PHOTO_MAX_HEIGHT = 960;
	final static int UPLOAD_PHOTO_MAX_WIDTH = 480;

	static final SimpleDateFormat webImageSuffixFormat = new SimpleDateFormat("yyyymmddHHMMss");

	/**
	 * Created on first use and reused afterwards; the null checks in getScaledImage and getImage
	 * take no lock.
	 */
	private static FileBitmapDecoder fileDecoder = null;
	private static StreamBitmapDecoder streamDecoder = null;

	/**
	 * Encodes to JPEG at the given quality into memory; with needRecycle true the bitmap is
	 * recycled after encoding, so the caller must not use it again.
	 */
	public static byte[] bitmapToByteArray(Bitmap bmp, int quality, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
		if(needRecycle) {
			bmp.recycle();
		}
		byte[] buffer = output.toByteArray();

		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buffer;
	}

	public static Uri saveWebImage(Context context, Bitmap image, String fileName, boolean saveToGallery) {
		Uri uri = null;

		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if(!directory.exists()) {
			// mkdir creates only the last path segment; if it fails the method returns null before
			// writing anything.
			boolean result = directory.mkdir(); //directory is created;
			if(!result) {
				return null;
			}
		}

        File newFile = new File(directory, fileName);
        // Stays true unless writing throws, and it decides both the gallery insert and whether a
        // Uri is returned.
        boolean newFileCreated = true;
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(newFile);
			image.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			stream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			newFileCreated = false;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if(newFileCreated && saveToGallery) {
			try {
				// A failed MediaStore insert is only logged; the file Uri is still returned.
				MediaStore.Images.Media.insertImage(context.getContentResolver(), newFile.getAbsolutePath(), fileName, "Created by Viss");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		if(newFileCreated) {
			uri = Uri.fromFile(newFile);
		}
		return uri;
	}

	public static Bitmap getImageFile(String filepath) {
		if(filepath != null && filepath != "") {
	    	// Defaults to normal, so an unreadable EXIF block leaves the image unrotated.
	    	int orientation = ExifInterface.ORIENTATION_NORMAL;
	    	try {
	    		ExifInterface exif = new ExifInterface(filepath);
	    		orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} catch (IOException e) {
				e.printStackTrace();
			}

	    	// Scaling happens before rotation; for 90 or 270 degrees the returned bitmap has the
	    	// decoded width and height swapped.
	    	Bitmap bmp = getScaledImage(filepath, UPLOAD_PHOTO_MAX_WIDTH, UPLOAD_PHOTO_MAX_HEIGHT);
	    	if(bmp == null) {
	    		return null;
	    	} else {
	    		if(orientation == ExifInterface.ORIENTATION_NORMAL) {
	    			return bmp;
	    		} else {
		    		// Getting width & height of the given image.
		    		int w = bmp.getWidth();
		    		int h = bmp.getHeight();

		    		Matrix mtx = new Matrix();
		    		// Other orientation values, such as flips, leave the matrix as identity, so
		    		// the bitmap comes back unrotated.
		    		if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
		    			mtx.postRotate(90);
		    		} else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
		    			mtx.postRotate(180);
		    		} else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
		    			mtx.postRotate(270);
		    		}

		    		// Rotating Bitmap
		    		Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);
		    		return newBmp;
	    		}
	    	}
		}
		return null;
	}
	public static void executeGetImageFileAsync(final String filepath, final ImageCallback callback) {
		// A null or empty path calls back at once on the calling thread, without starting a task.
		if(filepath == null || filepath.length() == 0) {
			callback.onImageReturn(null);
		} else {
			AsyncTask<String, Void, Bitmap> image_task = new AsyncTask<String, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(String... params) {
					return ImageUtil.getImageFile(params[0]);
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					callback.onImageReturn(result);
				}
			};
			// onPostExecute delivers the decoded bitmap, or null, on the main thread.
			image_task.execute(filepath);
		}

	}
	
	public static Bitmap getScaledImage(String imagePath, int maxWidth, int maxHeight) {
		if(fileDecoder == null) {
			fileDecoder = new FileBitmapDecoder();
		}
		return fileDecoder.getBitmap(imagePath, maxWidth, maxHeight);
	}

	public static Bitmap getImage(InputStream imageStream, int maxWidth, int maxHeight) {
		if(streamDecoder == null) {
			streamDecoder = new StreamBitmapDecoder();
		}
		return streamDecoder.getBitmap(imageStream, maxWidth, maxHeight);
	}

	public static void queryImagePathFromUri(final Context context, final Uri imageUri, final boolean saveGallery, final OnImagePathLoadedListener listener) {
		if(listener == null) {
			return;
		}
		String scheme = imageUri.getScheme();
		if(scheme.equals("content")) {
			UriConverter.queryPathFromImageUri(context, imageUri, new UriConverter.UriConverterAdapter() {
				public void onComplete(Cursor cursor) {
					String path = Util.getPathFromGallery(cursor);
					try {
						File file = new File(path);
						// An absolute path is final. Any other string is treated as a further Uri
						// and resolved recursively, unless it equals the current Uri, which ends
						// the chain without a callback.
						if(file.isAbsolute()) {
							if(listener != null) {
								listener.onImagePathLoaded(path);
							}
						} else if(!path.equals(imageUri.toString())) {
							queryImagePathFromUri(context, Uri.parse(path), saveGallery, listener);
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			});
		} else if(scheme.equals("file")) {
			try {
				// The conversion through java.net.URI gives a File for file Uris; a malformed Uri
				// is logged and the listener is never called.
				File file = new File(new URI(imageUri.toString()));
				String path  = file.getAbsolutePath();
				if(saveGallery) {
					try {
						MediaStore.Images.Media.insertImage(context.getContentResolver(), path, imageUri.getLastPathSegment(),  "Created by Viss");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				if(listener != null) {
					listener.onImagePathLoaded(path);
				}

			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		} else {//image downloaded from the internet
			// Called before the download starts, so the listener can react while the image is
			// being fetched.
			listener.onImageDownload();
			ImageDownloader downloader = new ImageDownloader(context);
			downloader.download(imageUri.toString(), new SimpleImageDownloader.ImageDownloaderAdapter() {
				public void onImageDownloaded(Bitmap image) {
					String path = null;
					// The file name is the listener's prefix, then a timestamp formatted with
					// webImageSuffixFormat, then .jpg.
					String fileName = listener.getPrefixOfWebImage() + webImageSuffixFormat.format(new Date()) + ".jpg";
					// A failed download gives a null image, which is not saved.
					Uri newFileUri = image == null ? null : ImageUtil.saveWebImage(context, image, fileName, saveGallery);
					// A failed download or save reports nothing to the listener.
					if(newFileUri != null) {
						try {
							File newFile = new File(new URI(newFileUri.toString()));
							path = newFile.getAbsolutePath();
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
						if(path != null && listener != null) {
							listener.onImagePathLoaded(path);
						}
					}
				}
			});
		}
	}

	/**
	 * Takes the larger of the width and height ratios so the image still covers the requested box,
	 * and caps the result at 1 so it never enlarges. A request size of zero or less is ignored.
	 * Example: a 1000x500 image for a 200x200 request gives max(0.2, 0.4) = 0.4, and BitmapCache
	 * then decodes with inSampleSize (int)(1/0.4) = 2.
	 */
	public static float getScaleToFill(int width, int height, int requestWidth, int requestHeight) {
		float scale = 1f;
		if(requestWidth > 0) {
			scale = (float)requestWidth/(float)width;
		}
		if(requestHeight >0) {
			scale = Math.max(scale, (float)requestHeight/(float)height);
		}
		return Math.min(1, scale);
	}

	public static interface ImageCallback {
		public void onImageReturn(Bitmap bmp);
	}
	/**
	 * queryImagePathFromUri calls getPrefixOfWebImage and onImageDownload only for Uris that are
	 * neither content nor file; onImagePathLoaded receives the resolved absolute path.
	 */
	public static interface OnImagePathLoadedListener {
		public String getPrefixOfWebImage();
		public void onImageDownload();
		public void onImagePathLoaded(String path);
	}
}
