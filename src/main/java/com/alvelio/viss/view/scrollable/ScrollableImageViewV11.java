package com.alvelio.viss.view.scrollable;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewPropertyAnimator;

/**
 * Creates an interactive view for images that can be SCALED based on a pinch-zoom and TRANSLATED based on a drag (in scroll-mode).
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class ScrollableImageViewV11 extends ScrollableImageView {

    public ScrollableImageViewV11(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Re-bound the image following the completion of onImageScaleEnd event as fired by the scaleListener.
     * Ensures the image is returned to the normal rendering region.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void reboundImageView(){
        //get the existing scale value and define the parent container region
        float scale = iv.getScaleX();
        float controlHeight = iv.getHeight() * scale,
                controlWidth = iv.getWidth() * scale;
        float containerHeight = getHeight(), containerWidth = getWidth();

        //adjust it if necessary
        switch(scaleType){
            case Fill:
                // The scale is raised until both sides cover the container. An image 300x200 in a
                // 400x300 container gives max(1.5, 1.333) = 1.5.
                if(controlHeight<containerHeight) scale = containerHeight/iv.getHeight();
                if(controlWidth<containerWidth) scale = Math.max(scale, containerWidth/iv.getWidth());
                break;
            case Fit:
                if(controlHeight<containerHeight && controlWidth<containerWidth) scale = Math.min(containerHeight/iv.getHeight(), containerWidth/iv.getWidth());
                break;
        }

        //apply changes if necessary
        if(scale!=iv.getScaleX()){

            //now re-calc the new bounds
            float newControlHeight = iv.getHeight() * scale,
                    newControlWidth = iv.getWidth() * scale;
            float newHeight = iv.getHeight() * scale,
                    newWidth = iv.getWidth() * scale;
            // The target is centered first. Fill then clamps it so no gap shows, and Fit clamps
            // only the sides that overflow.
            float newTop = ((getHeight() - newHeight) * .5f),
                    newLeft = ((getWidth() - newWidth) * .5f);

            //use the new bounds to re-constrain the rendering region (this is a bit ugly)
            switch(scaleType){
                case Fill:
                    newTop = (int)Math.max(Math.min(0, newTop), containerHeight - newHeight);
                    newLeft = (int)Math.max(containerWidth - newWidth, Math.min(0, newLeft));
                    break;
                case Fit:
                    if(newHeight>=containerHeight) newTop = (int)Math.max(Math.min(0,newTop), containerHeight - newHeight);
                    if(newWidth>=containerWidth) newLeft = (int)Math.max(containerWidth - newWidth, Math.min(0, newLeft));
                    break;
            }

            //finally adjust margin / scaling on the iv with an animator
            ViewPropertyAnimator animator = iv.animate();
            // Animated so the snap-back is visible. The pivot set in scaleImage is still 0, so the
            // translation is the top-left corner.
            animator.translationX(newLeft)
                    .translationY(newTop)
                    .scaleX(scale)
                    .scaleY(scale);
            animate().alpha(1.0f);
        }
    }

    /**
     * Override the getImageRect method to determine the appropriate rect for the current view's scale and translation.
     * @return Rect the rectangle of the view in its original coordinate space.
     */
    @Override
    public Rect getImageRect(){
        // Same mapping as V10, but the displayed height is layout height times scaleY.
        float scale = iv.getDrawable().getMinimumHeight()/(iv.getHeight() * iv.getScaleY());
        return new Rect((int)(-iv.getTranslationX() * scale), (int)(-iv.getTranslationY() * scale), (int)((getWidth() - iv.getTranslationX()) * scale), (int)((getHeight() - iv.getTranslationY())  * scale));
    }


    /**
     * Implements translation of the image view's content.
     * @param distanceX Panning value in the X axis as calculated by onScroll
     * @param distanceY Panning value in the Y axis as calculated by onScroll
     */
    void translateImage(float distanceX, float distanceY){
        //a few preliminary reference values to ensure our logic and translations use the same prediction
        float estimatedHeight = getHeight(), estimatedWidth = getWidth();
        float newY = iv.getTranslationY() - distanceY, newX = iv.getTranslationX() - distanceX;
        // The displayed size is the layout size set in onLayout times the current view scale.
        float newHeight = iv.getLayoutParams().height * iv.getScaleY(), newWidth = iv.getLayoutParams().width * iv.getScaleX();
        //now ensure that the image does not slide outside the bounds of the containing view
        switch(scaleType){
            case Fill:
                // Translations are rounded to whole pixels.
                newY = (int)Math.max(Math.min(0, newY), getHeight() - newHeight);
                newX = (int)Math.max(getWidth() - newWidth, Math.min(0, newX));
                break;
            case Fit:
                if(newHeight>=estimatedHeight)
                    newY = (int)Math.max(Math.min(0,newY), getHeight() - newHeight);
                else
                    newY = (float) ((getHeight() - newHeight) * .5);
                if(newWidth>=estimatedWidth)
                    newX = (int)Math.max(getWidth() - newWidth, Math.min(0, newX));
                else
                    newX = (float) ((getWidth() - newWidth) * .5);
                break;
        }
        //and apply the jam
        iv.setTranslationX(newX);
        iv.setTranslationY(newY);
    }

    /**
     * Implements image view scaling logic around a focal point
     * @param scale Numeric scale to apply
     * @param cx Focal point X value
     * @param cy Focal point Y value
     */
    void scaleImage(float scale, float cx, float cy){
        //get notified scale values and existing size
        //re-position the image to respect the max scaling bounds and original layout size
        float newScaleY = iv.getScaleY() * scale,
                newScaleX = iv.getScaleX() * scale;
        float newHeight = iv.getHeight() * newScaleY,
                newWidth = iv.getWidth() * newScaleX;
        float estHeight = getHeight(),
                estWidth = getWidth();
        newScaleY = iv.getScaleY() * scale;
        newScaleX = iv.getScaleX() * scale;

        //pivot at the top-left so the translation below is computed from the image origin
        iv.setPivotX(0);
        iv.setPivotY(0);
        iv.setScaleX(newScaleX);
        iv.setScaleY(newScaleY);
        // With the pivot at 0, translation is the image's top-left. This is the same focal-point
        // shift (scale-1)*distance used by V10.
        translateImage(
                (scale-1) * (cx - iv.getTranslationX()),
                (scale-1) * (cy - iv.getTranslationY()));

        //new bounds
        float newControlHeight = iv.getHeight() * newScaleY,
                newControlWidth = iv.getWidth() * newScaleX;
        float newTop = iv.getTranslationY(),
                newLeft = iv.getTranslationX();

        //use the new bounds to re-constrain the rendering region (this is a bit ugly)
        if(newControlHeight>=estHeight)                         newTop = (int)Math.max(Math.min(0, newTop), estHeight - newControlHeight);
        else                                                    newTop = (float) ((getHeight() - newControlHeight) * .5);
        if(newControlWidth>=estWidth)                           newLeft = (int)Math.max(estWidth - newControlWidth, Math.min(0, newLeft));
        else                                                    newLeft = (float) ((getWidth() - newControlWidth) * .5);
        iv.setTranslationY(newTop);
        iv.setTranslationX(newLeft);

        // Reports the cumulative scaleX, not the per-event factor.
        if(listener != null){ listener.onImageScale(this, iv.getScaleX());}

    }

    /**
     * Notifies the listener on scale end, then rebounds the image into the container bounds.
     */
    @Override
    public void onImageScaleEnd(){
        super.onImageScaleEnd();
        // View.animate() needs API 12, so on API 11 a scale end only notifies the listener.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1){
            reboundImageView();
        }
    }


}
