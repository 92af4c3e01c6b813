/*
 * Overlays one TagView per tag on an image. init clears the panel and inflates a view for each
 * tag. onLayout places child i at tag i's position scaled to the shown image, turning it left or
 * upward when it would run past the right or bottom edge. Because children are paired with tags by
 * index, the panel's children must come only from setTags. Tag clicks and shoppable-tag callbacks
 * are passed on to optional listeners.
 */
package com.alvelio.viss.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagPanelView extends FrameLayout implements TagView.OnShopableTagClickListener, View.OnClickListener {

	private JSONArray tags = null;
	public Rect imageRect = null;

	TagView.OnShopableTagClickListener onShopableTagClickListener = null;

	OnClickListener onTagViewClickListener = null;

	public TagPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void setTags(JSONArray tags) {
		this.tags = tags;

		for (int i = 0; i < tags.length(); i++) {
			JSONObject tagInfo = tags.optJSONObject(i);

			TagView tagView = TagView.inflateInto(this.getContext(), this);
			tagView.setOnClickListener(this);
			tagView.loadTagData(tagInfo);
			tagView.setOnShopableLinkOpenListener(this);
		}
	}

	public void init(JSONArray tags) {
		removeAllViews();
		this.setTags(tags);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		int width = right - left;
		int height = bottom - top;

		for (int i = 0; i < this.getChildCount(); i++) {
			View v = this.getChildAt(i);
			// This is an exact class match, so subclasses of TagView are skipped.
			if (v.getClass() == TagView.class) {
				TagView tagView = (TagView) v;

				// Child i takes tag entry i; an entry that is not a JSON object leaves its view
				// unplaced.
				JSONObject tagInfo = tags.optJSONObject(i);

				if (tagInfo == null) {
					continue;
				}
				Point origin = getOrigin(tagView, tagInfo, width, height);

				int tagViewWidth = tagView.getMeasuredWidth();

				// A tag turns left only if it would pass the right edge and its point is in the
				// right half. Its width is then capped at origin.x so it cannot start left of 0.
				// Width 1000, x 800, tag 300: 1100 > 1000 and 800 > 500, so it spans 500 to 800.
				if (width < origin.x + tagViewWidth && origin.x > width / 2) {
					tagView.setHorizontalDirection(false);
					tagViewWidth = Math.min(tagViewWidth, origin.x);

					origin.x = origin.x - tagViewWidth;

				} else {
					tagView.setHorizontalDirection(true);
				}

				int tagViewHeight = tagView.getMeasuredHeight();

				// This runs after the horizontal choice, since the background picked by
				// setVerticalDirection depends on it. A tag that would reach the bottom sits above
				// its point: height 600, y 500 and tag 150 give y 350.
				if (height <= origin.y + tagViewHeight) {

					tagView.setVerticalDirection(true);

					origin.y = origin.y - tagViewHeight;
				} else {
					tagView.setVerticalDirection(false);
				}

				tagView.layout(origin.x, origin.y, origin.x + tagViewWidth, origin.y + tagViewHeight);

			}
		}
	}

	/**
	 * imageRect's left and top are used as equal margins on both sides, so each is subtracted
	 * twice from the panel size. Stored positions are relative to rel_image_width and
	 * rel_image_height: panel 1000 wide, left 100, pos_x 300 of 600 gives 800*300/600 = 400, plus
	 * 100 = 500.
	 */
	private Point getOrigin(TagView tagView, JSONObject tagInfo, int width, int height) {

		int selfWidth = width;
		int selfHeight = height;

		if (imageRect != null) {
			selfWidth -= imageRect.left * 2;
			selfHeight -= imageRect.top * 2;
		}

		JSONObject info = tagInfo.optJSONObject("info");

		double tagViewOriginX = info.optJSONObject("position").optDouble("pos_x", 0);
		double tagViewOriginY = info.optJSONObject("position").optDouble("pos_y", 0);
		double actualWidth = info.optJSONObject("position").optDouble("rel_image_width", 0);
		double actualHeight = info.optJSONObject("position").optDouble("rel_image_height", 0);

		// scale the tag position to the displayed image size
		tagViewOriginX = selfWidth * tagViewOriginX / actualWidth;
		tagViewOriginY = selfHeight * tagViewOriginY / actualHeight;

		// offset by the image's position inside the panel
		if (imageRect != null) {
			tagViewOriginX += imageRect.left;
			tagViewOriginY += imageRect.top;
		}

		// x is rounded, y floored.
		return new Point((int) Math.round(tagViewOriginX), (int) Math.floor(tagViewOriginY));
	}

	public void setImageRect(Rect rect) {
		this.imageRect = rect;
	}

	public Rect getImageRect() {
		return this.imageRect;
	}

	private Rect getCollidedRegion(View rootView, View tagview) {
		Rect aRect = new Rect(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom());
		Rect dRect = new Rect(tagview.getLeft(), tagview.getTop(), tagview.getRight(), tagview.getBottom());

		if (Rect.intersects(aRect, dRect)) {
			aRect.intersect(dRect);
			return null;
		} else {
			return aRect;
		}
	}

	public void setOnTagViewShopableLinkOpenListener(TagView.OnShopableTagClickListener onShopableLinkOpenListener) {
		this.onShopableTagClickListener = onShopableLinkOpenListener;
	}

	@Override
	public void onClick(TagView view, JSONObject tag) {
		if (onShopableTagClickListener != null) {
			onShopableTagClickListener.onClick(view, tag);
		}
		
	}

	public void setOnTagViewClickListener(OnClickListener onTagViewClickListener) {
		this.onTagViewClickListener = onTagViewClickListener;
	}

	@Override
	public void onClick(View v) {
		if (onTagViewClickListener != null) {
			onTagViewClickListener.onClick(v);
		}
	}
}
