/*
 * Shows a pick list of colours passed in as a JSON array string and returns the tapped row
 * position to the caller. onCreate parses the extra, copies each element into a list and hands it
 * to ColorArrayAdapter, which adds a leading show-all row and builds each colour row's text and
 * round swatch. Swatches come from getColorDrawable, which yields a CircleColorDrawable for a
 * parsable colour or a CircleBitmapDrawable for a matching bundled image. onItemClick sends the
 * position back and closes the activity.
 */
package com.alvelio.viss.feed.productfilter;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.commons.DisplayUtil;
import com.alvelio.viss.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorFilterActivity extends ListActivity implements AdapterView.OnItemClickListener{
    /**
     * Input extra: a JSON array whose elements are colour strings or objects with "name" and
     * "hex".
     */
    public static final String EXTRA_COLORS = "colors";
	/**
	 * Result extra: the tapped list position, where 0 is the show-all row and n is array element
	 * n-1.
	 */
	public static final String EXTRA_PICKED_COLOR = "picked_color";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_filter_activity);
		
		JSONArray colors = null;
		try {
			colors = new JSONArray(getIntent().getStringExtra(EXTRA_COLORS));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		List<Object> list = new ArrayList<Object>();
		for(int i=0; i<colors.length();i++) {
			// opt keeps each element as it is, so strings and JSON objects both reach the adapter.
			list.add(colors.opt(i));
		}
		setListAdapter(new ColorArrayAdapter(this,list));
		getListView().setOnItemClickListener(this);
	}
	
	/**
	 * Returns a size-by-size swatch, or null when the text is neither a colour Color.parseColor
	 * accepts, such as "#ff0000" or "red", nor the name of a bundled image; the lowercase form is
	 * used for both.
	 */
	private Drawable getColorDrawable(int size,String color) {
		Drawable drawable = null;
		try {
			int iHex = Color.parseColor(color.toLowerCase());
			// Radius is half the size, so a 90px swatch gets radius 45 and centre (45,45); an odd
			// size drops the remainder.
			drawable = new CircleColorDrawable(iHex, size/2);
		}catch(IllegalArgumentException e) {
			// not a parsable color: fall back to a bundled swatch image
			int id = Util.getDrawableResourceIdByName(this, "itemcolor__fossil_"+color.toLowerCase());
			// When the lookup gives 0 no swatch is made, and the row shows text only.
			if(id!=0) {
				Bitmap defaultphoto =
				     ((BitmapDrawable) getResources().getDrawable(id)).getBitmap();
				drawable = new CircleBitmapDrawable(defaultphoto);
			}
		}
		if(drawable!=null)
			drawable.setBounds(0, 0, size, size);
		
		return drawable;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent result = new Intent();
		result.putExtra(EXTRA_PICKED_COLOR,position);
		setResult(RESULT_OK, result);
		finish();
	}
	
	private class ColorArrayAdapter extends ArrayAdapter<Object> {

		public ColorArrayAdapter(Context context, List<Object> objects) {
			super(context, 0, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			String color = null;
			// A passed-in view is reused, so its text and drawable are reset below.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.color_filter_item,
						null);
			}
			TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			if (position == 0) {
				tv.setText(R.string.show_all);
				// Clears any swatch left over from a recycled colour row.
				tv.setCompoundDrawables(null, null, null, null);
			} else {
				// Positions shift by one because row 0 is show all, so row 3 shows array element
				// 2.
				Object colorEntry = getItem(position - 1);
				String colorName = null;
				if(colorEntry instanceof String) {
					colorName = (String) colorEntry;
					color = (String) colorEntry;
				} else if(colorEntry instanceof JSONObject) {
					colorName = ((JSONObject)colorEntry).optString("name");
					color = ((JSONObject)colorEntry).optString("hex");
				}
				
				tv.setText(colorName );

				int px = DisplayUtil.dipToPx(parent.getContext(), 30);
				// An object without "hex", or an entry of another kind, has no colour: text only.
				Drawable circleDrawable = TextUtils.isEmpty(color) ? null : getColorDrawable(px,color);
				// setCompoundDrawables draws using each drawable's own bounds, so they must be set
				// before it.
				if(circleDrawable!=null)
					circleDrawable.setBounds(0, 0, px, px);
				tv.setCompoundDrawables(circleDrawable, null, null, null);
			}
			return convertView;
		}

		// one extra row at the top for the "show all" entry
		@Override
		public int getCount() {
			return super.getCount() + 1;
		}
		
	}
	/**
	 * Draws a filled circle of the colour inside a black ring 1dp wide, centred at (radius,
	 * radius) from the canvas origin rather than from the bounds.
	 */
	private class CircleColorDrawable extends ColorDrawable {
		private final Paint mPaint = new Paint();
		private int color;
		private final float mCornerRadius;
		public CircleColorDrawable(int color, int cornerRadius) {
			super(color);
			this.color = color;
			mPaint.setAntiAlias(true);
			mCornerRadius = cornerRadius;
			setBounds(0,0,cornerRadius*2,cornerRadius*2);
		}
		@Override
		public void draw(Canvas canvas) {
			Paint backgroundPaint = new Paint();
			backgroundPaint.setAntiAlias(true);
			backgroundPaint.setColor(Color.BLACK);
			canvas.drawCircle(mCornerRadius, mCornerRadius,
					mCornerRadius, backgroundPaint);
			mPaint.setColor(color);
			canvas.drawCircle(mCornerRadius, mCornerRadius,
					mCornerRadius - DisplayUtil.dipToPx(ColorFilterActivity.this, 1), mPaint);
		}
	}
	
	/**
	 * Draws the bitmap cut to a circle inside a 1dp black ring; the radius is half the bitmap
	 * width, not of the bounds, and the clamped shader maps the bitmap at its own pixel
	 * coordinates, so the circle shows the bitmap area beneath it.
	 */
	private class CircleBitmapDrawable extends Drawable {
		private final RectF mRect = new RectF();
		private final BitmapShader mBitmapShader;
		private final Paint mPaint;
		private final float mCornerRadius;
		private final int mMargin;

		CircleBitmapDrawable(Bitmap bitmap) {
			mMargin = 0;
			mCornerRadius = bitmap.getWidth()/2;
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setShader(mBitmapShader);
		}
		
		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			mRect.set(mMargin, mMargin, bounds.width() - mMargin, bounds.height() - mMargin);
			
		}

		public void draw(Canvas canvas) {
			Paint backgroundPaint = new Paint();
			backgroundPaint.setAntiAlias(true);
			backgroundPaint.setColor(Color.BLACK);
			canvas.drawCircle(mCornerRadius, mCornerRadius,
					mCornerRadius, backgroundPaint);
			canvas.drawCircle(mCornerRadius, mCornerRadius,
					mCornerRadius - DisplayUtil.dipToPx(ColorFilterActivity.this, 1), mPaint);
		}

		/**
		 * Alpha and colour filter reach only the bitmap paint; the black ring is always drawn
		 * opaque.
		 */
		public void setAlpha(int alpha) {
			mPaint.setAlpha(alpha);
		}

		@SuppressWarnings("deprecation")
		public void setColorFilter(ColorFilter cf) {
			mPaint.setColorFilter(cf);
		}

		/**
		 * Translucent because the corners outside the circle are left undrawn.
		 */
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
