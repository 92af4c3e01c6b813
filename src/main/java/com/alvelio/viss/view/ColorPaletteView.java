/*
 * Draws a horizontal bar split into colored bands, each as wide as its share of the total weight.
 * setColors parses a JSON map of hex colors to weights into parallel color and weight arrays and
 * the reciprocal of the weight total, then requests a redraw. onDraw lays the bands left to right
 * across the view's width.
 */
package com.alvelio.viss.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColorPaletteView extends View {
	final Paint paint = new Paint();
	int[] colorArr;
	int[] weightArr;
	float oneOverSum;
	JSONObject colors;
	public ColorPaletteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Keys are hex colors without '#', and values are integer weights. null or an empty object
	 * clears the palette.
	 */
	public void setColors(JSONObject colors) {
		// Cleared first so that null or empty input leaves onDraw with nothing to paint.
		colorArr = null;
		weightArr = null;
		this.colors = colors;
		if(colors != null && colors.length() > 0) {
			JSONArray colorNames = colors.names();
			colorArr = new int[colorNames.length()];
			weightArr = new int[colorArr.length];
			int sum = 0;
			for(int i = 0; i < colorNames.length(); i++) {
				String color = colorNames.optString(i);
				// Color.parseColor throws IllegalArgumentException for a key that is not a valid
				// color.
				colorArr[i] = Color.parseColor("#" + color);
				int weight = colors.optInt(color);
				weightArr[i] = weight;
				sum += weight;
			}
			oneOverSum = 1.f / sum;
		}
		// Unlike invalidate, postInvalidate may be called from a thread other than the UI thread.
		this.postInvalidate();
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		 if (colorArr == null || weightArr == null) {
			 return;
		 }
		 float left = 0f;
		 final int height = canvas.getHeight();
		 // For weights 3 and 1 on a 200-pixel view this is 0.25 × 200 = 50, so the bands are 150
		 // and 50 pixels wide.
		 float sumTimesWidth = oneOverSum * (float)getWidth();
		 for(int i = 0; i < colorArr.length; i++) {
			 paint.setColor(colorArr[i]);
			 final float rectWidth = (float)weightArr[i] * sumTimesWidth;
			 canvas.drawRect(left, 0, left+rectWidth, height, paint);
			 left += rectWidth;
		 }
		
	}
	
}
