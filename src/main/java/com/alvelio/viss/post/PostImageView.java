/*
 * Image view for a post that takes the full width it is offered and derives its height from the
 * post: zero without a post, 16:9 for a YouTube video, and otherwise the source image's aspect
 * ratio from "src_size".
 */
package com.alvelio.viss.post;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.alvelio.viss.model.Post;

import org.json.JSONObject;

public class PostImageView extends ImageView {
    private Post post;

    public PostImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPost(Post post) {
        this.post = post;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        
        if (post == null) {
        	this.setMeasuredDimension(width, 0);
        }
        else if (post.hasYoutubeVideo()) {
            // Example: width 1080 gives 1080 / 16 × 9 = 607.5, truncated to 607.
            int height = (int) (width / 16.0f * 9.0f);
            this.setMeasuredDimension(width, height);
        }
        else {
            int height = getPostImageViewHeight(width);
            this.setMeasuredDimension(width, height);
        }
    }

    private int getPostImageViewHeight(int containerWidth) {
        JSONObject size = post.getJSONObject().optJSONObject("src_size");
        // Without "src_size" the view has zero height.
        if (size == null) return 0;
        // Example: width 1080 with a source of 800 × 600 gives scale 1.35 and height 810.
        float scale = (float) containerWidth / (float) size.optInt("width");
        int height = (int) (scale * (float) size.optInt("height"));
        return height;
    }
}
