/*
 * Shows one post as a feed row. setPost copies the like count, liked flag, creation date, palette
 * and tags from the post JSON into child views, and sizes the image area from the display width
 * and the source image's aspect ratio. Each listener setter stores its listener and binds it at
 * once. onAttachedToWindow binds the stored listeners again along with post and profile
 * navigation, and onDetachedFromWindow clears them. Navigation reads the post field at click time,
 * so setPost must come first.
 */
package com.alvelio.viss.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.commons.DisplayUtil;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.model.Post;
import com.alvelio.viss.util.Analytics;

import org.json.JSONObject;

public class FeedView extends LinearLayout {

	private Post post;

	OnTouchListener feedOTL = null;
	OnClickListener feedOCL = null;

	OnClickListener likeOCL = null;

	public FeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/*
	 * Convenience method for inflating a view appropriate for this view.
	 */
	public final static FeedView inflateInto(Context context, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot false the layout root itself is returned, so it can be cast to
		// FeedView; it is then added to the parent by hand.
		FeedView feedView = (FeedView) inflater.inflate(R.layout.feed_single_column_view, parent, false);
		if (parent != null)
			parent.addView(feedView);
		return feedView;
	}

	public void setPost(JSONObject post) {
		this.post = new Post(post);

		long createdTime = 0;
		boolean liked = false;
		JSONObject colorPaletteData = null;
		int likeCount = 0;
		if (post != null) {
			createdTime = post.optLong("created_time");
			liked = post.optBoolean("liked", false);
			colorPaletteData = post.optJSONObject("palette");
			likeCount = post.optInt("like_count");
		}

		Button likeBtn = ((Button) this.findViewById(R.id.buttonLikeCount));
		// created_time is taken as seconds and multiplied by 1000 below, because DateFormat.format
		// expects milliseconds.
		likeBtn.setText(String.valueOf(likeCount));
		((TextView) this.findViewById(R.id.textViewCreatedDate)).setText(DateFormat.format(this.getContext().getString(R.string.date_format),
				createdTime * 1000));

		likeBtn.setSelected(liked);

		ColorPaletteView cpv = ((ColorPaletteView) findViewById(R.id.colorPaletteView));
		cpv.setColors(colorPaletteData);

		TagItemView tagItemView = (TagItemView) findViewById(R.id.TagItemView);
		tagItemView.setTags(post.optJSONArray("tags"));

		final View imageContainerView = findViewById(R.id.ImageContainer);

		int displayWidth = (int) DisplayUtil.getDisplayWidth(this.getContext());
		int imgviewWidth = displayWidth - (this.getPaddingLeft() + this.getPaddingRight());
		int imgviewHeight = imgviewWidth;

		int srcw = JPath.parse(post, "src_size/width", 0);
		int srch = JPath.parse(post, "src_size/height", 0);
		// posts without a source size keep the square container
		int heightByRatio = srcw != 0 ? imgviewWidth * srch / srcw : 0;

		// The container takes the smaller of the square height and the ratio height. Width 1000
		// with an 800x400 source gives 500, but a 400x800 source gives a ratio height of 2000 and
		// the container stays at 1000.
		if (srcw != 0 && srch != 0)
			imgviewHeight = Math.min(imgviewHeight, heightByRatio);

		ViewGroup.LayoutParams layoutParams = imageContainerView.getLayoutParams();
		layoutParams.height = imgviewHeight;

		ViewGroup.LayoutParams imageViewLayoutparams = this.findViewById(R.id.imageViewFeed).getLayoutParams();
		// When the container is under 75% of the ratio height, the image view is made that tall
		// and overflows it: with container 1000 and ratio 2000, the image is 1500 high. Otherwise,
		// including a ratio height of 0, it matches the container.
		if (imgviewHeight < heightByRatio * 0.75) {
			imageViewLayoutparams.height = (int) (heightByRatio * 0.75);
		} else {
			imageViewLayoutparams.height = LayoutParams.MATCH_PARENT;
		}
	}

	/**
	 * Binds to ImageContainer now, while onAttachedToWindow binds the stored listener to
	 * imageViewFeed instead.
	 */
	public void setOnFeedImageTouchListener(View.OnTouchListener listener) {
		feedOTL = listener;
		View feedIv = this.findViewById(R.id.ImageContainer);
		feedIv.setOnTouchListener(feedOTL);
	}

	public void setOnFeedImageClickListener(View.OnClickListener listener) {
		feedOCL = listener;
		View feedIv = this.findViewById(R.id.ImageContainer);
		feedIv.setOnClickListener(feedOCL);
	}

	public void setOnLikeClickListener(View.OnClickListener listener) {
		likeOCL = listener;
		findViewById(R.id.buttonLikeCount).setOnClickListener(likeOCL);

	}

	/**
	 * Being an inner class, each instance is tied to a FeedView and passes that row to the
	 * two-argument onClick.
	 */
	public abstract class OnFeedViewClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			this.onClick(FeedView.this, v);
		}

		public abstract void onClick(FeedView feedView, View v);
	}

	/**
	 * feedOCL, when set, is set on imageViewFeed after the showPost listener, so it replaces that
	 * listener.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		this.findViewById(R.id.imageViewFeed).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RouteHelper.getInstance().showPost(v.getContext(), post.getJSONObject());
			}
		});

		this.findViewById(R.id.textViewName).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RouteHelper.getInstance().showProfile(v.getContext(), post.getAuthor().optString("_id"));

				Analytics.logEvent("Feed_Username_Click");
			}
		});

		this.findViewById(R.id.buttonLikeCount).setOnClickListener(likeOCL);

		View feedIv = this.findViewById(R.id.imageViewFeed);
		// The touch listener is set even when null. The click listener is set only when present,
		// so otherwise the showPost handler stays.
		feedIv.setOnTouchListener(feedOTL);
		if (feedOCL != null)
			feedIv.setOnClickListener(feedOCL);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// The fields keep their listeners, so the next attach binds them again; listeners the
		// setters placed on ImageContainer are not cleared here.
		this.findViewById(R.id.imageViewFeed).setOnClickListener(null);
		this.findViewById(R.id.textViewName).setOnClickListener(null);

		View feedIv = this.findViewById(R.id.imageViewFeed);
		feedIv.setOnTouchListener(null);

		feedIv.setOnClickListener(null);

		this.findViewById(R.id.buttonLikeCount).setOnClickListener(null);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
