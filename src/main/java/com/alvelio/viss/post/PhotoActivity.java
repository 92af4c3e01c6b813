/*
 * Lets the user pick a photo from the camera, the gallery or Facebook, then either returns it to
 * the caller or shows a framing fragment. Each source is launched with its own request code, and
 * onActivityResult routes the result by that code into onPhotoPick. A camera capture writes to a
 * temp file whose Uri is kept in a field and saved across recreation, and its EXIF orientation is
 * corrected before handoff. Cancelling closes the activity only while no fragment is shown, so a
 * later re-pick can be abandoned without leaving the current screen.
 */
package com.alvelio.viss.post;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.alvelio.viss.R;
import com.alvelio.viss.activity.MyTabActivity;
import com.alvelio.viss.commons.bitmap.ImageUtil;
import com.alvelio.viss.imagepicker.CustomAlbumFragment;
import com.alvelio.viss.imagepicker.FbImagePickerActivity;
import com.alvelio.viss.imagepicker.InstagramImagePickerActivity;
import com.alvelio.viss.util.Analytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

public class PhotoActivity extends FragmentActivity {
	
	public static final String EXTRA_PHOTO_URI = "photo_uri";
	public static final String EXTRA_NO_TAG = "no_tag";
	/**
	 * Key under which the camera's target file Uri is kept across activity recreation.
	 */
	private static final String EXTRA_TEMP_PHOTO_URI = "temp_photo_uri";
	/**
	 * Request codes 1 to 4 let onActivityResult tell the sources apart.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;
	private static final int REQUEST_FACEBOOK = 3;
	private static final int REQUEST_INSTAGRAM = 4;

	/**
	 * Folder name, prefix and suffix for the camera's temp file.
	 */
	private static final String DIR_POST_PHOTO = "Viss";
	private static final String PREFIX_POST_PHOTO = "VissPost";
	private static final String SUFFIX_POST_PHOTO = ".jpg";
	
	/**
	 * Set only by startCameraActivity and cleared by showPhotoPicker; non-null means a camera
	 * capture is pending.
	 */
	private Uri tempPhotoUri = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		MyTabActivity.isreturn = false;
		
		// set layout
		setContentView(R.layout.photo_activity);
		
		// init object
		if (savedInstanceState != null) {
			// A restored Uri means the activity was recreated while the camera was open, and
			// onActivityResult will read it.
			tempPhotoUri = savedInstanceState.getParcelable(EXTRA_TEMP_PHOTO_URI);
		}
		
		// init data
		if (tempPhotoUri == null) {
			// Only a start with no pending capture opens the source dialog.
			showPhotoPicker();
		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		Analytics.startSession(this);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		Analytics.endSession(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so the camera result can still be found if the activity is destroyed while the
		// camera app is in front.
		outState.putParcelable(EXTRA_TEMP_PHOTO_URI, tempPhotoUri);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs 100 ms later on the main thread; only a PostEditTagFragment in the container
		// re-lays its tags, other fragments are left alone.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				Fragment f = getSupportFragmentManager().findFragmentById(R.id.Fragment);
				if(f instanceof PostEditTagFragment){
					((PostEditTagFragment)f).layoutTags();
				}
			}
		}, 100);
	}

	/**
	 * Runs callback once on every path: at once when no rewrite is needed, or after the rotated
	 * image has been written back over the same file.
	 */
	private void fixImageOrientation(final File file, final Runnable callback) {
		if(file != null) {
			String path = file.getAbsolutePath();
			ExifInterface exif = null;
			try {
				// A failure to read EXIF leaves exif null, which skips the rewrite.
				exif = new ExifInterface(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// getAttributeInt returns -1 when the tag is missing, which also differs from normal,
			// so untagged images go through the rewrite too.
			if (exif != null && exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1) != ExifInterface.ORIENTATION_NORMAL) {
				// rewrite the image through ImageUtil, which returns it already rotated
				ImageUtil.executeGetImageFileAsync(path, new ImageUtil.ImageCallback() {
					@Override
					public void onImageReturn(Bitmap bmp) {
						if (bmp != null) {
							BufferedOutputStream bos = null;
							try {
								bos = new BufferedOutputStream(new FileOutputStream(file));
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (bos != null) {
								// PNG is lossless, so quality 0 has no effect; the file keeps its
								// path and is overwritten in place.
								bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);
								try {
									bos.flush();
									bos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// Only the file is used from here on; if the stream could not be
							// opened, the original file stays and the flow still continues.
							bmp.recycle();
						}
						callback.run();
					}
				});
			}
			else{
				callback.run();
			}
		}
		else{
			callback.run();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for request codes this activity did not start go to the superclass.
		if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY
				&& requestCode != REQUEST_FACEBOOK && requestCode != REQUEST_INSTAGRAM) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// With no fragment shown, a cancelled source ends the activity as cancelled; otherwise the
		// current fragment stays and nothing changes.
		if (resultCode == RESULT_CANCELED) {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.Fragment);
			if(f==null) {
				setResult(RESULT_CANCELED);
				finish();
				Analytics.logEvent("Photo_Add_Cancel");
			}
			return;
		}

		switch (requestCode) {
			case REQUEST_CAMERA:
				if (tempPhotoUri != null) {
					try {
						// tempPhotoUri comes from Uri.fromFile, so it converts to a java.net.URI
						// and then a File; the callback reads the field, which still holds this
						// Uri.
						fixImageOrientation(new File(new URI(tempPhotoUri.toString())), new Runnable(){
							@Override
							public void run() {
								onPhotoPick(tempPhotoUri);
							}
						});
						
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
				break;
			case REQUEST_GALLERY:{
					// The chooser returns the selected content Uri in the data intent.
					Uri uri = data.getData();
					onPhotoPick(uri);
				}
				break;

			case REQUEST_FACEBOOK:
			case REQUEST_INSTAGRAM: {
					// These pickers put the chosen Uri in an extra; without it the result is
					// ignored and the activity stays open.
					if (data.hasExtra(CustomAlbumFragment.EXTRA_PHOTO_URI)) {
						Uri uri = data.getParcelableExtra(CustomAlbumFragment.EXTRA_PHOTO_URI);
						onPhotoPick(uri);
					}
				}
				break;
				
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/*
	 * Called when user has selected photo either from camera, gallery or
	 * taken from facebook or instagram
	 */
	void onPhotoPick(Uri photoUri){
		// When the caller set EXTRA_NO_TAG, the Uri goes back as EXTRA_PHOTO_URI and no fragment
		// is shown.
		if(getIntent().getBooleanExtra(EXTRA_NO_TAG, false)){
			//activity is started for result, do not start PostEditTagFragment
			
			Intent data = new Intent();
			data.putExtra(EXTRA_PHOTO_URI, photoUri);
			setResult(RESULT_OK, data);
			finish();
			
			return;
		}
		
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.Fragment);
		if(f==null) {
			// if there is no fragment attached, it must be after picking photo,
			// start adjustment fragment
			showPhotoFrame(photoUri);
		}
		else{
			// Exact class check: only a PhotoFrameFragment, not a subclass or another fragment, is
			// handed the new photo; other fragments ignore it.
			if(f.getClass()==PhotoFrameFragment.class) {
				PhotoFrameFragment pff = ((PhotoFrameFragment)f);
				pff.onPhotoPick(photoUri);
			}
		}
	}
	private void showPhotoFrame(Uri photoUri) {
		PhotoFrameFragment f = new PhotoFrameFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(PhotoFrameFragment.EXTRA_IMAGE_URI, photoUri);
		f.setArguments(bundle);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Replaces whatever is in the container; commitAllowingStateLoss lets this run even after
		// state was saved, as it can from the asynchronous orientation callback.
		ft.replace(R.id.Fragment, f).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commitAllowingStateLoss();
	}
	
	private void startEditTag(Uri photoUri) {
		PostEditTagFragment f= new PostEditTagFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(PostEditTagFragment.EXTRA_IMAGE_URI, photoUri);
		// Opened in add-new mode and added on top of the container's contents instead of replacing
		// them.
		bundle.putInt(PostEditTagFragment.EXTRA_MODE, PostEditTagFragment.MODE_ADD_NEW);
		f.setArguments(bundle);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.Fragment, f);
		ft.commitAllowingStateLoss();
	}

	private void startFacebookPhotoPickerActivity() {
		Intent i = new Intent(PhotoActivity.this, FbImagePickerActivity.class);
		startActivityForResult(i, REQUEST_FACEBOOK);
	}
	
	private void startInstagramPhotoPickerActivity() {
		Intent i = new Intent(PhotoActivity.this, InstagramImagePickerActivity.class);
		startActivityForResult(i, REQUEST_INSTAGRAM);
	}


	public void showPhotoPicker() {
		// Cleared so a stale camera file from an earlier pick is not mistaken for a pending
		// capture.
		tempPhotoUri = null;

		String[] items = { getString(R.string.photo_picker_camera),
				getString(R.string.photo_picker_gallery),
				getString(R.string.photo_picker_facebook)};

		AlertDialog dialog = new AlertDialog.Builder(PhotoActivity.this)
				.setTitle(R.string.photo_picker_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String source=null;
						// Positions 0, 1 and 2 match the three items; the source is logged after
						// the chosen screen has been started.
						switch (which) {
						case 0:
							source="Camera";
							startCameraActivity();
							break;
						case 1:
							source="Gallery";
							startGalleryActivity();
							break;
						case 2:
							source="Facebook";
							startFacebookPhotoPickerActivity();
							break;
						}
						HashMap<String,Object> params=new HashMap<String, Object>();
						params.put("Source",source);
						Analytics.logEvent("Photo_Source_Select",params, false);
					}
				}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Backing out of the dialog closes the activity only when no fragment is
						// shown yet.
						Fragment f = getSupportFragmentManager().findFragmentById(R.id.Fragment);
						if(f==null) {
							finish();
						}
					}
				}
				).create();

		dialog.show();
	}
	
	private void startGalleryActivity() {
		Intent intent = new Intent();
		// Show only images, no videos or anything else
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Always show the chooser (if there are multiple options available)
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),
				REQUEST_GALLERY);
	}

	private void startCameraActivity() {
		// create temp file for new image
		File tempFile;

		try {
			// Tries a folder under the public Pictures directory; the result of mkdir is not
			// checked.
			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), DIR_POST_PHOTO);
			if(!dir.exists()){
				dir.mkdir();
			}
			// If the folder is missing, createTempFile throws and the catch falls back to the
			// system temp directory.
			tempFile = File.createTempFile(PREFIX_POST_PHOTO, SUFFIX_POST_PHOTO, dir);
		} catch (IOException e) {
			try {
				tempFile = File.createTempFile(PREFIX_POST_PHOTO, SUFFIX_POST_PHOTO);
			} catch (IOException e1) {
				tempFile=null;
				e1.printStackTrace();
			}
		}
		
		// When both attempts fail, a toast is shown and the camera is not started.
		if(tempFile==null) {
			Toast.makeText(this, getString(R.string.error_create_temp_file_for_camera), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// get temp file Uri
		Uri tempPhotoUri = Uri.fromFile(tempFile);
		// Stored in the field so onSaveInstanceState and onActivityResult can find the file.
		this.tempPhotoUri = tempPhotoUri;
		
		// put extra to start camera activity
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write its image into this file, which the REQUEST_CAMERA
		// branch reads back.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoUri);
		startActivityForResult(intent, REQUEST_CAMERA);
	}
	
}
