package com.alvelio.viss.view.scrollable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Creates a view for images which scales and scrolls in response to pinch / scroll touches.
 * Newly set images are FIT or FILL scaled based on ScaleType.
 */
public abstract class ScrollableImageView extends FrameLayout {

    /**
     * Wrapped image view.
     */
    ImageView iv;

    /**
     * Gesture detector instance.
     */
    GestureDetector detector;

    /**
     * Scale detector instance.
     */
    ScaleGestureDetector scaleDetector;

    /**
     * Image scale type.
     */
    ScaleType scaleType = ScaleType.Fill;

    /**
     * Flag indicating that the currently set image is new and has not been scaled yet.
     */
    boolean newImage = false;

    /**
     * Create a scrollable image view with scale/drag listeners.
     * @param context
     * @param attrs
     */
    ScrollableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //we start by creating the basic image view and placing it into our container
        iv = new ImageView(context);
        // FIT_XY stretches the bitmap to the view's bounds, so resizing the layout params is what
        // scales the picture.
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);

        //add the imageView to the container with our nice little layout params
        addView(iv, params);

        //set up a scaleDetector and gesture (drag) Detector to manage all the nice motions of our image view
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        detector = new GestureDetector(context, gestureListener);
    }

    /**
     * Sets the scale type for the image. Defaults to Fill.
     * @param type scaleType.
     */
    public void setScaleType(ScaleType type){
        scaleType = type;
    }

    /**
     * Provide an OnImageScaleListener to respond to scaling and scale end reported by the underlying view.
     * @param listener OnScaleListener
     */
    public void setOnImageScaleListener(OnImageScaleListener listener){
        this.listener = listener;
    }

    /**
     * Creates the appropriate version of this view based on API level.
     * @param context Context to use when creating the view
     * @return ScrollableImageView from this package.
     */
    public static final ScrollableImageView createView(Context context){
        // View translation and scale properties only exist from API 11, so older devices use the
        // margin-based V10 class instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return new ScrollableImageViewV11(context, null);
        else
            return new ScrollableImageViewV10(context, null);
    }

    public enum ScaleType{
        Fill,
        Fit
    }

    /**
     * Touch event callback. Call the scale/gesture detectors, then perform normal motion event behavior.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        scaleDetector.onTouchEvent(event);
        // The scale detector always sees the event first and its result is ignored, so pinches are
        // tracked even when the gesture detector consumes the event.
        return (detector.onTouchEvent(event) ? true : super.onTouchEvent(event));
    }

    /**
     * Set the image to display.
     * @param image Image to set
     */
    public final void setImage(Bitmap image){
        iv.setImageBitmap(image);
        // Scaling waits for onLayout because the container's width and height are needed and may
        // still be zero here.
        newImage = true;
    }

    /**
     * Get the image currently used by this view.
     * @return Bitmap currently used by this view, or null if there is none.
     */
    public final Bitmap getImage(){
        // Assumes the drawable is a BitmapDrawable, as setImage installs.
        return (iv.getDrawable() != null ? ((BitmapDrawable)iv.getDrawable()).getBitmap() : null);
    }

    /**
     * Lays out the view. If the image is new, updates scaling as appropriate.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        //scale if we have a new image
        if(newImage){
            //get our drawable / bitmap objects
            Drawable d = iv.getDrawable();
            // Returning here leaves newImage set, so scaling is retried on the next layout.
            if(d == null || ((BitmapDrawable)d).getBitmap() == null) return;
            Bitmap image = ((BitmapDrawable)d).getBitmap();
            int iWidth = image.getWidth();
            int iHeight = image.getHeight();

            //scale the picture according to the scale type
            int w = getWidth();
            float scale = 1.0f;
            switch(scaleType){
                case Fill:
                    // Fill covers the view and Fit shows the whole image. For a 400x300 view and a
                    // 200x200 image the ratios are 2.0 and 1.5: Fill gives 400x400, Fit gives
                    // 300x300.
                    scale = Math.max((float)w/(float)iWidth, (float)getHeight()/(float)iHeight);
                    break;
                case Fit:
                    scale = Math.min((float)w/(float)iWidth, (float)getHeight()/(float)iHeight);
                    break;
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)iv.getLayoutParams();
            params.width = (int)(iWidth * scale);
            params.height = (int)(iHeight * scale);
            // Centering offsets, negative when the image overflows. In the Fill example: left 0,
            // top (300-400)/2 = -50.
            int leftMargin = (int)((w-iWidth * scale)/2);
            int topMargin = (int)((getHeight() - iHeight * scale) * .5);
            // Margins start at zero so translateImage applies the centering offset from a known
            // origin.
            params.setMargins(0,0,0,0);
            iv.setLayoutParams(params);
            // Laid out at once so the new size is visible to translateImage, which reads
            // iv.getWidth() and iv.getHeight().
            iv.layout(0, 0, params.width, params.height);
            // translateImage subtracts distances, so negating the offsets moves the image by +left
            // and +top.
            translateImage(-leftMargin, -topMargin);
            // Cleared only after scaling, so later layouts keep the user's zoom and pan.
            newImage = false;
        }
    }

    /**
     * Provides the wrapped view current rendered rectangle.
     * @return Rect the rectangle of the view in its original coordinate space.
     */
    public abstract Rect getImageRect();

    /**
     * Gesture and scale listeners to translate motion events into view behavior.
     */
    GestureDetector.OnGestureListener
            gestureListener = new GestureDetector.SimpleOnGestureListener(){
                @Override
                public boolean onDown(MotionEvent e){
                    // GestureDetector only delivers onScroll for a gesture whose onDown returned
                    // true.
                    return true;
                }
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
                    // The distance is the previous position minus the current one, and
                    // translateImage subtracts it, so the image follows the finger.
                    translateImage(distanceX, distanceY);
                    return true;
                }
    };

    /**
     * Implements the actual xform translations required to make the image view respond appropriate to the style motion.
     * @param distanceX Panning value in the X axis as calculated by onScroll
     * @param distanceY Panning value in the Y axis as calculated by onScroll
     */
    abstract void translateImage(float distanceX, float distanceY);


    /**
     * Implements the actual motion behavior for pinch/zoom.
     * All implementers are "recommended" to respect the scaleType enum
     * @param scale
     * @param cx
     * @param cy
     */
    abstract void scaleImage(float scale, float cx, float cy);


    ScaleGestureDetector.SimpleOnScaleGestureListener
            scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener(){
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector){
                    // Returning true is required for onScale calls to follow.
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector){
                    onImageScaleEnd();
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector){
                    // The factor is relative to the previous scale event, so implementations
                    // multiply the current size by it.
                    float scale = detector.getScaleFactor();
                    scaleImage(scale, detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            };

    void onImageScaleEnd(){
        // Null until setOnImageScaleListener is called.
        if(listener != null) listener.onImageScaleEnd(this);
    }

    OnImageScaleListener listener = null;
    public interface OnImageScaleListener{
        public void onImageScaleEnd(ScrollableImageView view);
        public void onImageScale(ScrollableImageView view, float scale);
    }

}
