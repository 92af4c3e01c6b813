/*
 * Pans and zooms the wrapped image by rewriting its FrameLayout params: width and height hold the
 * scaled size, and leftMargin and topMargin hold its offset, which is zero or negative once the
 * image is larger than the container. scaleImage resizes the params, shifts them through
 * translateImage so the pinch point stays put, then clamps the margins; translateImage moves,
 * clamps and lays out the child directly. getImageRect maps the visible container area back into
 * drawable pixels.
 */
package com.alvelio.viss.view.scrollable;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Creates an interactive view for images that can be SCALED based on a pinch-zoom and TRANSLATED based on a drag (in scroll-mode),
 * using layout params and margins.
 */
class ScrollableImageViewV10 extends ScrollableImageView {

    public ScrollableImageViewV10(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Rect getImageRect(){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)iv.getLayoutParams();
        // Ratio of drawable pixels to displayed pixels; e.g. minimum height 1000 shown at 500
        // gives 2, so leftMargin -100 maps to a left edge of 200.
        float scale = iv.getDrawable().getMinimumHeight()/(float)params.height;
        return new Rect((int)(-params.leftMargin * scale),
                (int)(-params.topMargin * scale),
                (int)((getWidth() - params.leftMargin) * scale),
                (int)((getHeight() - params.topMargin)  * scale));
    }

    /**
     * Implements the actual motion behavior for pinch/zoom.
     * All implementers are "recommended" to respect the scaleType enum
     * @param scale
     * @param cx
     * @param cy
     */
    void scaleImage(float scale, float cx, float cy){
        float estHeight = getHeight(), estWidth = getWidth();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)iv.getLayoutParams();
        float newHeight = params.height * scale, newWidth = params.width * scale;
        switch(scaleType){
            case Fill:
                // Fill never shrinks below the container: with height 800, params.height 600 and a
                // pinch of 1.2, 720 < 800, so scale becomes 800/600.
                if(newHeight<estHeight) scale = estHeight/params.height;
                if(newWidth<estWidth) scale = Math.max(scale, estWidth/params.width);
                break;
            case Fit:
                // Fit only snaps when both sides would be smaller than the container, so zooming
                // out stops at the fitted size.
                if(newHeight<estHeight && newWidth<estWidth) scale = Math.min(estHeight/params.height, estWidth/params.width);
                break;
        }
        params.height *= scale;
        params.width *= scale;
        // Keeps the focal point fixed: with scale 2, cx 300 and leftMargin -100, the point 400px
        // into the image moves 400 further left, ending back at 300.
        translateImage((scale-1) * (cx - params.leftMargin), (scale-1)*(cy - params.topMargin));
        switch(scaleType){
            case Fill:
                // Keeps the margin between container minus image size and zero, so no empty border
                // shows.
                params.topMargin = (int)Math.max(Math.min(0,params.topMargin), estHeight - params.height);
                params.leftMargin = (int)Math.max(estWidth - params.width, Math.min(0, params.leftMargin));

            case Fit:
                // Uses the child's last laid-out size; an image smaller than the container is
                // centred.
                if(iv.getHeight()>=estHeight) params.topMargin = Math.max(Math.min(0,params.topMargin), getHeight() - params.height);
                else                    params.topMargin = (int)((getHeight() - params.height) * .5);

                if(iv.getWidth()>=estWidth) params.leftMargin = Math.max(getWidth() - params.width, Math.min(0, params.leftMargin));
                else                    params.leftMargin = (int)((getWidth() - params.width) * .5);
        }

        // request the layout to be redrawn
        iv.requestLayout();
    }

    /**
     * Implements translation of the child view.
     */
    void translateImage(float distanceX, float distanceY){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)iv.getLayoutParams();
        // onScroll distances are positive when the finger moves left or up, so they are
        // subtracted.
        params.topMargin -= distanceY;
        params.leftMargin -= distanceX;
        switch(scaleType){
            case Fill:
                params.topMargin = Math.max(Math.min(0, params.topMargin), getHeight() - params.height);
                params.leftMargin = Math.max(getWidth() - params.width, Math.min(0, params.leftMargin));

            case Fit:
                float estimatedHeight = getHeight(), estimatedWidth = getWidth();
                if(iv.getHeight()>=estimatedHeight) params.topMargin = Math.max(Math.min(0,params.topMargin), getHeight() - params.height);
                else                    params.topMargin = (int)((getHeight() - params.height) * .5);

                if(iv.getWidth()>=estimatedWidth) params.leftMargin = Math.max(getWidth() - params.width, Math.min(0, params.leftMargin));
                else                    params.leftMargin = (int)((getWidth() - params.width) * .5);
        }
        // Lays out the child directly so the move shows without waiting for a layout pass.
        iv.layout(params.leftMargin, params.topMargin, iv.getWidth() + params.leftMargin, iv.getHeight() + params.topMargin);
    }
}
