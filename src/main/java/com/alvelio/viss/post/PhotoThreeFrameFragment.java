/*
 * Shows three scrollable image frames, a left half plus a right column split into top and bottom.
 * Each frame has a photo button and a retake button, which swap visibility once the frame has a
 * bitmap. Tapping either button of a frame selects that frame and asks the hosting PhotoActivity
 * to show its photo picker; the parent fragment then sends the loaded bitmap back through
 * setImageToSelectedFrame or setLeftImage. Frames are referred to by index 0, 1 and 2 (left, right
 * top, right bottom), which is how the selection is saved and how the parent indexes its URIs.
 * getFrameImage flattens the three frames into one square bitmap with an overlay drawn on top.
 */
package com.alvelio.viss.post;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.alvelio.viss.R;
import com.alvelio.viss.view.scrollable.ScrollableImageView;

public class PhotoThreeFrameFragment extends Fragment {

	private static final String EXTRA_SELECTED_VIEW_INDEX = "selected_view_index";

	View view;

	ScrollableImageView leftSiv;
	ScrollableImageView rightTopSiv;
	ScrollableImageView rightBottomSiv;
	ScrollableImageView selectedView;
	ImageButton photoLeftIb;
	ImageButton photoRightTopIb;
	ImageButton photoRightBottomIb;
	ImageButton retakeLeftIb;
	ImageButton retakeRightTopIb;
	ImageButton retakeRightBottomIb;

	/**
	 * Both the photo button and the retake button of a frame select the same frame. The cast
	 * requires the host activity to be a PhotoActivity.
	 */
	OnClickListener photoListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == photoLeftIb || v == retakeLeftIb) {
				selectedView = leftSiv;
			} else if (v == photoRightTopIb || v == retakeRightTopIb) {
				selectedView = rightTopSiv;
			} else if (v == photoRightBottomIb || v == retakeRightBottomIb) {
				selectedView = rightBottomSiv;
			}
			((PhotoActivity) getActivity()).showPhotoPicker();
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.photo_three_frame_view, null);
			FrameLayout photoFrameContainer = (FrameLayout) view.findViewById(R.id.photoFrameContainer);
			// Frames are placed by hand on each layout pass rather than by FrameLayout's own
			// rules. The left frame takes the full height of the left half, and the right two
			// split the right half's height. Example: a 960x960 container with zero left-frame
			// margins gives left (0,0)-(480,960), right top (480,0)-(960,480) and right bottom
			// (480,480)-(960,960).
			FrameLayout sivContainer = new FrameLayout(getActivity()) {
				@Override
				protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) leftSiv.getLayoutParams();
					params.width = getWidth()/2;
					params.height = getHeight();
					params.gravity = Gravity.TOP;
					leftSiv.layout(params.leftMargin, params.topMargin, params.width, params.height);

					params = (FrameLayout.LayoutParams) rightTopSiv.getLayoutParams();
					params.leftMargin = getWidth()/2;
					params.width = getWidth()/2;
					params.height = getHeight()/2;
					params.gravity = Gravity.TOP;
					rightTopSiv.layout(params.leftMargin, 0, params.leftMargin + params.width, params.height);

					params = (FrameLayout.LayoutParams) rightBottomSiv.getLayoutParams();
					params.leftMargin = getWidth()/2;
					params.topMargin = getHeight()/2;
					params.width = getWidth()/2;
					params.height = getHeight()/2;
					params.gravity = Gravity.TOP;
					rightBottomSiv.layout(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height);
				}
			};
			photoFrameContainer.addView(sivContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			leftSiv = ScrollableImageView.createView(getActivity());
			sivContainer.addView(leftSiv);

			rightTopSiv = ScrollableImageView.createView(getActivity());
			sivContainer.addView(rightTopSiv);

			rightBottomSiv = ScrollableImageView.createView(getActivity());
			sivContainer.addView(rightBottomSiv);

			photoLeftIb = (ImageButton) view.findViewById(R.id.imageButtonPhotoLeft);
			photoLeftIb.setOnClickListener(photoListener);
			photoRightTopIb = (ImageButton) view.findViewById(R.id.ImageButtonPhotoRightTop);
			photoRightTopIb.setOnClickListener(photoListener);
			photoRightBottomIb = (ImageButton) view.findViewById(R.id.ImageButtonPhotoRightBottom);
			photoRightBottomIb.setOnClickListener(photoListener);

			retakeLeftIb = (ImageButton) view.findViewById(R.id.imageButtonRetakeLeft);
			retakeLeftIb.setOnClickListener(photoListener);
			retakeRightTopIb = (ImageButton) view.findViewById(R.id.ImageButtonRetakeRightTop);
			retakeRightTopIb.setOnClickListener(photoListener);
			retakeRightBottomIb = (ImageButton) view.findViewById(R.id.ImageButtonRetakeRightBottom);
			retakeRightBottomIb.setOnClickListener(photoListener);

			// A freshly built view starts with the left frame selected.
			selectedView = leftSiv;
		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}

		// Runs on every call, not only when the view is first built, so a restored selection
		// overrides the default left one.
		if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SELECTED_VIEW_INDEX)) {
			selectedView = (ScrollableImageView) getViewByIndex(savedInstanceState.getInt(EXTRA_SELECTED_VIEW_INDEX));
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the selection as its index, or -1 if it is none of the three frames.
		outState.putInt(EXTRA_SELECTED_VIEW_INDEX, getIndexOfView(selectedView));
	}

	/**
	 * Besides setting the bitmap, hides that frame's photo button and shows its retake button;
	 * isAllPhotoReady checks the bitmaps themselves, not the buttons.
	 */
	public void setImageToSelectedFrame(Bitmap image) {
		selectedView.setImage(image);
		if (selectedView == leftSiv) {
			photoLeftIb.setVisibility(View.GONE);
			retakeLeftIb.setVisibility(View.VISIBLE);
		} else if (selectedView == rightTopSiv) {
			photoRightTopIb.setVisibility(View.GONE);
			retakeRightTopIb.setVisibility(View.VISIBLE);
		} else if (selectedView == rightBottomSiv) {
			photoRightBottomIb.setVisibility(View.GONE);
			retakeRightBottomIb.setVisibility(View.VISIBLE);
		}
	}

	public Bitmap getLeftImage() {
		return leftSiv.getImage();
	}

	/**
	 * Always targets the left frame whatever is selected; the parent calls it to mirror the
	 * single-frame picture.
	 */
	public void setLeftImage(Bitmap image) {
		leftSiv.setImage(image);
		photoLeftIb.setVisibility(View.GONE);
		retakeLeftIb.setVisibility(View.VISIBLE);
	}

	public boolean isDefaultImageSelected() {
		return selectedView == leftSiv;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Draws each frame's visible source rectangle, from getImageRect, into a fixed region of a
	 * 960x960 canvas: the left frame fills 480x960 at the origin, and the right top and right
	 * bottom frames each fill 480x480 at x 480. The overlay drawable is then stretched over the
	 * whole square, so the output size never depends on the frames' size on screen.
	 */
	public final Bitmap getFrameImage() {
			Bitmap bmp = Bitmap.createBitmap(960, 960, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint();
			canvas.drawBitmap(leftSiv.getImage(), leftSiv.getImageRect(), new Rect(0, 0, 480, 960), paint);
			canvas.drawBitmap(rightTopSiv.getImage(), rightTopSiv.getImageRect(), new Rect(480, 0, 960, 480), paint);
			canvas.drawBitmap(rightBottomSiv.getImage(), rightBottomSiv.getImageRect(), new Rect(480, 480, 960, 960), paint);
			Bitmap frame = ((BitmapDrawable)getResources().getDrawable(R.drawable.addnew__layout_3table)).getBitmap();
			canvas.drawBitmap(frame, new Rect(0, 0, frame.getWidth(), frame.getHeight()), new Rect(0, 0, 960, 960), paint);
			return bmp;
	}

	/**
	 * The null checks let this be called before onCreateView has built the frames, for example
	 * when the parent restores its layout; it then returns false.
	 */
	public boolean isAllPhotoReady() {
		return leftSiv != null
				&& rightTopSiv != null
				&& rightBottomSiv != null
				&& leftSiv.getImage() != null
				&& rightTopSiv.getImage() != null
				&& rightBottomSiv.getImage() != null;
	}

	/**
	 * Index order 0 left, 1 right top, 2 right bottom matches getViewByIndex and the parent's
	 * imagesUri slots; any other view maps to -1.
	 */
	private int getIndexOfView(View view) {
		return view == leftSiv ? 0 :
			(view == rightTopSiv ? 1 :
				(view == rightBottomSiv ? 2 :
					-1));
	}

	private View getViewByIndex(int index) {
		return index == 0 ? leftSiv :
			(index == 1 ? rightTopSiv :
				(index == 2 ? rightBottomSiv :
					null));
	}

	public int getSelectedViewIndex() {
		return getIndexOfView(selectedView);
	}

	/**
	 * Fixed at three; the parent sizes imagesUri and savedImages from it.
	 */
	public static int getNumberOfFrame() {
		return 3;
	}

	/**
	 * A null argument leaves that frame and its buttons unchanged, so a restore with gaps fills
	 * only the slots that loaded.
	 */
	public void setAllImages(Bitmap leftBmp, Bitmap rightTopBmp, Bitmap rightBottomBmp) {
		if (leftBmp != null) {
			leftSiv.setImage(leftBmp);
			photoLeftIb.setVisibility(View.GONE);
			retakeLeftIb.setVisibility(View.VISIBLE);
		}
		if (rightTopBmp != null) {
			rightTopSiv.setImage(rightTopBmp);
			photoRightTopIb.setVisibility(View.GONE);
			retakeRightTopIb.setVisibility(View.VISIBLE);
		}
		if (rightBottomBmp != null) {
			rightBottomSiv.setImage(rightBottomBmp);
			photoRightBottomIb.setVisibility(View.GONE);
			retakeRightBottomIb.setVisibility(View.VISIBLE);
		}
	}

}
