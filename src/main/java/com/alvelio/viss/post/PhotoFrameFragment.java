/*
 * Lets the user choose a single-photo or a three-photo layout, loads picked photos into it, and on
 * Done hands the finished bitmap to PostEditTagFragment. The nested PhotoThreeFrameFragment holds
 * the three frames and the selected frame. This fragment keeps the matching imagesUri array, one
 * URI per frame, so the pictures can be reloaded after state is restored. Loads go through
 * loadImage, which picks a downloader by URI scheme and returns through onImageLoaded, or through
 * a restore callback when rebuilding from saved state. The active layout is read back from the
 * single-frame checkmark's visibility rather than kept in a field.
 */
package com.alvelio.viss.post;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.alvelio.viss.R;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.bitmap.ImageUtil;
import com.alvelio.viss.commons.bitmap.SimpleImageDownloader;
import com.alvelio.viss.commons.bitmap.UriImageDownloader;
import com.alvelio.viss.util.Analytics;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

public class PhotoFrameFragment extends Fragment {

	/**
	 * Arguments key for an initial Uri: onActivityCreated records it in the selected frame's slot
	 * and onResume loads it.
	 */
	public static final String EXTRA_IMAGE_URI = "image_uri";

	private static final String EXTRA_SINGLE_OR_THREE_FRAME = "single_or_three_frame";
	private static final String EXTRA_DEFAULT_IMAGE_URI = "default_image_uri";
	private static final String EXTRA_IMAGES_URI = "images_uri";

	View view;
	ImageButton singleFrameIb;
	ImageButton threeFrameIb;
	ImageView singleFrameIv;
	View singleFrameCheckmark;
	View threeFrameCheckmark;
	ImageButton doneIb;
	PhotoThreeFrameFragment fragment;
	Uri argImageUri;
	Uri[] imagesUri;
	/**
	 * Bitmaps collected during a restore, one per frame, applied together once the last saved URI
	 * has loaded.
	 */
	Bitmap[] savedImages = new Bitmap[PhotoThreeFrameFragment.getNumberOfFrame()];

	ProgressDialog progress;
	/**
	 * Set in onActivityCreated and consumed once in onResume, so the argument image is loaded only
	 * on a fresh start and only after the views have been built.
	 */
	private boolean loadArgumentImage = false;

	OnClickListener layoutListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == singleFrameIb) {
				setFrameLayout(true);
			} else if (v == threeFrameIb) {
				setFrameLayout(false);
			}

			// The event records 1 for the single-frame button and 3 for any other view, which here
			// can only be the three-frame button.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Type", v == singleFrameIb ? 1 : 3);
			Analytics.logEvent("Photo_Frame_Selected", params, false);
		}

	};

	/**
	 * Shows the chosen layout's checkmark and hides the other; that checkmark is what
	 * isSingleFrame reads. Done appears in single mode once the large image view holds a drawable,
	 * and in three mode only when every frame has a bitmap.
	 */
	private void setFrameLayout(boolean singleFrame) {
		if (singleFrame) {
			singleFrameCheckmark.setVisibility(View.VISIBLE);
			threeFrameCheckmark.setVisibility(View.GONE);
			singleFrameIv.setVisibility(View.VISIBLE);
			doneIb.setVisibility(singleFrameIv.getDrawable() != null ? View.VISIBLE : View.GONE);
		} else {
			singleFrameCheckmark.setVisibility(View.GONE);
			threeFrameCheckmark.setVisibility(View.VISIBLE);
			singleFrameIv.setVisibility(View.GONE);
			doneIb.setVisibility(fragment.isAllPhotoReady() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments give the initial image; a saved state below overrides it with the value
		// written in onSaveInstanceState.
		Bundle args = getArguments();
		if (args != null) {
			argImageUri = args.getParcelable(EXTRA_IMAGE_URI);
		}

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(EXTRA_DEFAULT_IMAGE_URI)) {
				argImageUri = savedInstanceState.getParcelable(EXTRA_DEFAULT_IMAGE_URI);
			}
			if (savedInstanceState.containsKey(EXTRA_IMAGES_URI)) {
				Parcelable[] uris = savedInstanceState.getParcelableArray(EXTRA_IMAGES_URI);
				// Bundle returns a Parcelable[], so each element is cast back to Uri into a new
				// array.
				imagesUri = new Uri[uris.length];
				for (int i = 0; i < uris.length; i++) {
					imagesUri[i] = (Uri) uris[i];
				}
			}
		}

		// On a first start every slot is empty: three nulls, one per frame.
		if (imagesUri == null) {
			imagesUri = new Uri[PhotoThreeFrameFragment.getNumberOfFrame()];
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across onCreateView calls. The else branch detaches it from
		// its old parent before returning it again, because a view can have only one parent.
		if (view == null) {
			view = inflater.inflate(R.layout.photo_frame_fragment, null);
			singleFrameIv = (ImageView) view.findViewById(R.id.imageViewSingleFrame);

			singleFrameIb = (ImageButton) view.findViewById(R.id.imageButtonLayoutSingleFrame);
			singleFrameIb.setOnClickListener(layoutListener);
			threeFrameIb = (ImageButton) view.findViewById(R.id.imageButtonLayoutThreeFrame);
			threeFrameIb.setOnClickListener(layoutListener);
			singleFrameCheckmark = view.findViewById(R.id.checkmarkSingleFrame);
			threeFrameCheckmark = view.findViewById(R.id.checkmarkThreeFrame);

			doneIb = (ImageButton) view.findViewById(R.id.imageButtonDone);
			doneIb.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onDoneButtonClick();
				}
			});

			progress = new ProgressDialog(getActivity());
			progress.setMessage(getString(R.string.loading_message));
			progress.setCanceledOnTouchOutside(false);

			// Reuses the nested fragment if the child fragment manager already holds one in that
			// container, so no second instance is added.
			fragment = (PhotoThreeFrameFragment) getChildFragmentManager().findFragmentById(R.id.fragmentPhotoThreeFrame);
			if (fragment == null) {
				fragment = new PhotoThreeFrameFragment();
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.replace(R.id.fragmentPhotoThreeFrame, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}

			// Restores the chosen layout. In three mode setFrameLayout asks the child fragment
			// isAllPhotoReady, which is why fragment must be assigned above first.
			if (savedInstanceState != null) {
				if (savedInstanceState.containsKey(EXTRA_SINGLE_OR_THREE_FRAME)) {
					setFrameLayout(savedInstanceState.getBoolean(EXTRA_SINGLE_OR_THREE_FRAME));
				}
			}

		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the layout, the argument URI and the per-frame URIs but no bitmaps;
		// onActivityCreated reloads the bitmaps from these URIs.
		outState.putBoolean(EXTRA_SINGLE_OR_THREE_FRAME, isSingleFrame());
		outState.putParcelable(EXTRA_DEFAULT_IMAGE_URI, argImageUri);
		outState.putParcelableArray(EXTRA_IMAGES_URI, imagesUri);
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// After a restore the argument image is not loaded again by itself; the saved per-frame
		// URIs, which include it once it was placed in a slot, are reloaded instead.
		if (savedInstanceState != null) {
			restoreSavedImageFromUri();
		} else {
			if (argImageUri != null) {
				// The URI goes into the slot of the child's selected frame; the actual load waits
				// for onResume through loadArgumentImage.
				imagesUri[fragment.getSelectedViewIndex()] = argImageUri;
				loadArgumentImage = true;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (loadArgumentImage) {
			loadArgumentImage = false;
			loadImage(argImageUri);
		}
	}

	/**
	 * Single mode passes the bitmap of the large image view, and Done is visible there only when
	 * that view holds a drawable. Three mode passes the 960x960 composite from getFrameImage. The
	 * edit fragment replaces this one in the same container, and the back stack entry lets Back
	 * return here.
	 */
	private final void onDoneButtonClick() {
		PostEditTagFragment editTagFrag = new PostEditTagFragment();
		Bundle args = new Bundle();
		args.putInt(PostEditTagFragment.EXTRA_MODE, PostEditTagFragment.MODE_ADD_NEW);
		Bitmap image;
		if (isSingleFrame()) {
			args.putParcelable(PostEditTagFragment.EXTRA_IMAGE, ((BitmapDrawable) singleFrameIv.getDrawable()).getBitmap());
		} else {
			image = fragment.getFrameImage();
			args.putParcelable(PostEditTagFragment.EXTRA_IMAGE, image);
		}
		editTagFrag.setArguments(args);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(getId(), editTagFrag);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private boolean isSingleFrame() {
		return singleFrameCheckmark.getVisibility() == View.VISIBLE;
	}

	private void loadImage(Uri imageUri) {
		loadImage(imageUri, null);
	}

	/**
	 * Shows the progress dialog, then routes by scheme: content and file URIs are read locally and
	 * any other scheme goes to the web downloader. With a null runnable the bitmap goes to
	 * onImageLoaded; otherwise it goes to the restore callback.
	 */
	private void loadImage(Uri imageUri, RestoreSavedImageRunnable runnable) {
		if (progress != null) {
			progress.show();
		}

		String scheme = imageUri.getScheme();
		if (scheme.equals("content") || scheme.equals("file")) {
			loadLocalImage(imageUri, runnable);
		} else {
			loadWebImage(imageUri, runnable);
		}
	}

	/**
	 * The URI is stored in the slot of the frame it fills (the left one in single mode, else the
	 * selected one) so onSaveInstanceState can persist it.
	 */
	public void onPhotoPick(Uri photoUri) {
		imagesUri[isSingleFrame() ? 0 : fragment.getSelectedViewIndex()] = photoUri;
		loadImage(photoUri);
	}

	private void onImageLoaded(Bitmap image) {
		if (progress != null) {
			progress.dismiss();
		}
		// A load that ends after the fragment has left its activity has nothing to show in.
		if (getActivity() == null) {
			return;
		}

		// A null bitmap shows an alert and leaves the frames and Done as they were.
		if (image == null) {
			new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.title_cannot_load_image)
				.setMessage(R.string.message_cannot_load_image)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    				}
    			})
				.show();
			return;
		}

		// In single mode the bitmap also becomes the left frame of the three-frame view. In three
		// mode a picture placed in the left frame also becomes the single-frame picture, so both
		// layouts share their first image.
		if (isSingleFrame()) {
			singleFrameIv.setImageBitmap(image);
			fragment.setLeftImage(image);
			doneIb.setVisibility(View.VISIBLE);
		} else {
			fragment.setImageToSelectedFrame(image);
			if (fragment.isDefaultImageSelected()) {
				singleFrameIv.setImageBitmap(image);
			}
			doneIb.setVisibility(fragment.isAllPhotoReady() ? View.VISIBLE : View.GONE);
		}
	}

	private final void loadWebImage(Uri imageUri, final RestoreSavedImageRunnable runnable) {

		ImageDownloader downloader = new ImageDownloader(getActivity());
		downloader.download(imageUri.toString(), new SimpleImageDownloader.ImageDownloaderAdapter() {
			@Override
			public void onImageDownloaded(Bitmap bitmap) {
				if (runnable == null) {
					onImageLoaded(bitmap);
				} else {
					runnable.onSavedImageLoaded(bitmap);
				}
			}
		});

	}

	private final void loadLocalImage(Uri imageUri, final RestoreSavedImageRunnable runnable) {
		String scheme = imageUri.getScheme();
		if (scheme.equals("content")) {
			UriImageDownloader downloader = new UriImageDownloader(getActivity());
			downloader.download(imageUri, new SimpleImageDownloader.ImageDownloaderAdapter() {
				@Override
				public void onImageDownloaded(Bitmap bitmap) {
					if (runnable == null) {
						onImageLoaded(bitmap);
					} else {
						runnable.onSavedImageLoaded(bitmap);
					}
				}
			
			});
		} else if (scheme.equals("file")) {
			try {
				// A file URI becomes a filesystem path through java.net.URI and File; on a syntax
				// error the trace is only printed and no callback runs.
				String path = new File(new URI(imageUri.toString())).getAbsolutePath();
				ImageUtil.executeGetImageFileAsync(path, new ImageUtil.ImageCallback() {

					@Override
					public void onImageReturn(Bitmap image) {
						if (runnable == null) {
							onImageLoaded(image);
						} else {
							runnable.onSavedImageLoaded(image);
						}
					}

				});
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog so it does not outlive the fragment.
		if (progress != null) {
			progress.dismiss();
		}
	}

	/**
	 * Restoring is sequential: it starts at the first slot that has a URI, and each completed load
	 * starts the next one. Only after the last one is everything applied at once.
	 */
	private void restoreSavedImageFromUri() {
		restoreSavedImageAtIndex(0);
	}

	private void restoreSavedImageAtIndex(final int index) {
		// Empty slots are skipped by recursing to the next index; if every slot is empty, nothing
		// loads and no callback runs. Example: with URIs only in slots 0 and 2, slot 0 loads, its
		// callback finds slot 2 and loads it, and then both bitmaps are applied while the middle
		// frame stays as it was.
		if (imagesUri[index] != null) {
			loadImage(imagesUri[index], new RestoreSavedImageRunnable() {

				@Override
				public void onSavedImageLoaded(Bitmap savedImage) {
					if (getActivity() == null) {
						return;
					}
					savedImages[index] = savedImage;
					// Fill all the previously saved images to Three-Frame-View
					for (int i = index+1; i != savedImages.length; ++i) {
						if (imagesUri[i] != null) {
							// Continue restore the next saved image
							restoreSavedImageAtIndex(i);
							return;
						}
					}
					// Each loadImage shows the dialog, but onImageLoaded, the only other place
					// that dismisses it, is bypassed while restoring, so the chain dismisses it
					// once at the end.
					if (progress != null && progress.isShowing()) {
						progress.dismiss();
					}
					fragment.setAllImages(savedImages[0], savedImages[1], savedImages[2]);
					if (savedImages[0] != null) {
						singleFrameIv.setImageBitmap(savedImages[0]);
					}
					// Done shows in single mode when slot 0 has a bitmap and in three mode when
					// every frame has one, the same rule setFrameLayout uses.
					doneIb.setVisibility(((isSingleFrame() ? savedImages[0] == null : !fragment.isAllPhotoReady()) ? View.GONE : View.VISIBLE));
					savedImages = null;
				}
			});
		} else if (index + 1 < imagesUri.length) {
			restoreSavedImageAtIndex(index + 1);
		}
	}

	/**
	 * Callback used in place of onImageLoaded while restoring, so each loaded bitmap is stored by
	 * slot instead of being shown at once.
	 */
	private interface RestoreSavedImageRunnable {
		public void onSavedImageLoaded(Bitmap savedImage);
	}

}
