/*
 * Draws a two-thumb range selector and turns touch drags into selected values. Positions map both
 * ways through valueToX and xToValue, which scale the absolute range linearly onto a track set in
 * one thumb radius from the padding. The subclass's toValue then rounds and bounds each value.
 * onTouchEvent keeps the gesture state in pressedThumb and downX: ACTION_DOWN picks a thumb, and
 * later events feed trackTouch, which calls the setters and reports changes. Every change calls
 * invalidate, so onDraw repaints from selectedMin and selectedMax alone.
 */
package com.alvelio.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with two thumbs that select a range between an absolute minimum and maximum.
 * Subclasses turn a position on the bar into a value of their type.
 */
public abstract class RangeSeekBar<T extends Number> extends View {

	/**
	 * Called only from trackTouch, so values set from code through setSelectedMinValue or
	 * setSelectedMaxValue do not reach it.
	 */
	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/**
	 * These are the values of pressedThumb. THUMB_NONE holds between gestures and draws both
	 * thumbs unpressed.
	 */
	private static final int THUMB_NONE = 0;
	private static final int THUMB_MIN = 1;
	private static final int THUMB_MAX = 2;
	/** Both thumbs sit at the touch point; the drag direction picks one. */
	private static final int THUMB_EITHER = 3;

	private static final int COLOR_TRACK = 0xFFBBBBBB;
	private static final int COLOR_RANGE = 0xFF2E8BC0;
	private static final int COLOR_THUMB_PRESSED = 0xFF145A7F;

	private final T absoluteMin;
	private final T absoluteMax;
	private T selectedMin;
	private T selectedMax;
	private OnRangeSeekBarChangeListener<T> listener;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;
	private final float trackHeight;
	private int pressedThumb = THUMB_NONE;
	private float downX;

	public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
		super(context);
		this.absoluteMin = absoluteMin;
		this.absoluteMax = absoluteMax;
		this.selectedMin = absoluteMin;
		this.selectedMax = absoluteMax;
		float density = context.getResources().getDisplayMetrics().density;
		// Sizes are in pixels scaled by screen density; at density 2 the thumb radius is 24 pixels
		// and the track is 8 pixels tall.
		thumbRadius = 12 * density;
		trackHeight = 4 * density;
	}

	/**
	 * The value of this type nearest to the given one, inside the absolute bounds.
	 */
	protected abstract T toValue(double value);

	public T getAbsoluteMinValue() {
		return absoluteMin;
	}

	public T getAbsoluteMaxValue() {
		return absoluteMax;
	}

	public T getSelectedMinValue() {
		return selectedMin;
	}

	public T getSelectedMaxValue() {
		return selectedMax;
	}

	/**
	 * Moves the lower thumb; the value is kept between the absolute minimum and the upper thumb.
	 */
	public void setSelectedMinValue(T value) {
		// Capping at selectedMax keeps min no greater than max; the lower bound and any rounding
		// come from toValue.
		selectedMin = toValue(Math.min(value.doubleValue(), selectedMax.doubleValue()));
		invalidate();
	}

	/**
	 * Moves the upper thumb; the value is kept between the lower thumb and the absolute maximum.
	 */
	public void setSelectedMaxValue(T value) {
		selectedMax = toValue(Math.max(value.doubleValue(), selectedMin.doubleValue()));
		invalidate();
	}

	/**
	 * The listener hears of changes made by dragging the thumbs.
	 */
	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width constraint the bar asks for 16 thumb radii. Under EXACTLY or AT_MOST it
		// takes the whole offered width. Height is one thumb diameter plus vertical padding.
		int width = (int) (thumbRadius * 16);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float minX = valueToX(selectedMin);
		float maxX = valueToX(selectedMax);

		paint.setColor(COLOR_TRACK);
		// The track ends sit one thumb radius inside the padding, so a thumb at either end is
		// drawn whole.
		canvas.drawRect(getTrackLeft(), centerY - trackHeight / 2, getTrackRight(), centerY + trackHeight / 2, paint);
		paint.setColor(COLOR_RANGE);
		canvas.drawRect(minX, centerY - trackHeight / 2, maxX, centerY + trackHeight / 2, paint);

		paint.setColor(pressedThumb == THUMB_MIN ? COLOR_THUMB_PRESSED : COLOR_RANGE);
		canvas.drawCircle(minX, centerY, thumbRadius, paint);
		paint.setColor(pressedThumb == THUMB_MAX ? COLOR_THUMB_PRESSED : COLOR_RANGE);
		canvas.drawCircle(maxX, centerY, thumbRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			float minDistance = Math.abs(x - valueToX(selectedMin));
			float maxDistance = Math.abs(x - valueToX(selectedMax));
			// Coinciding thumbs are equally near, so the choice waits for the first move. Between
			// distinct thumbs a tie goes to the lower one, which then jumps to the touch at once.
			if (selectedMin.doubleValue() == selectedMax.doubleValue()) {
				pressedThumb = THUMB_EITHER;
			} else {
				pressedThumb = minDistance <= maxDistance ? THUMB_MIN : THUMB_MAX;
				trackTouch(x);
			}
			// Keeps a scrolling parent from taking over the horizontal drag.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			// For example, a down at x 100 then a move to 90 picks the lower thumb, and a move to
			// 110 picks the upper; until x differs, trackTouch moves nothing.
			if (pressedThumb == THUMB_EITHER && x != downX) {
				pressedThumb = x < downX ? THUMB_MIN : THUMB_MAX;
			}
			trackTouch(x);
			return true;
		case MotionEvent.ACTION_UP:
			// The lifting point is applied as a final move, while ACTION_CANCEL below keeps the
			// last tracked values.
			trackTouch(x);
			pressedThumb = THUMB_NONE;
			invalidate();
			return true;
		case MotionEvent.ACTION_CANCEL:
			pressedThumb = THUMB_NONE;
			invalidate();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Moves the pressed thumb to x and tells the listener when a selected value changes.
	 */
	private void trackTouch(float x) {
		T oldMin = selectedMin;
		T oldMax = selectedMax;
		if (pressedThumb == THUMB_MIN) {
			setSelectedMinValue(xToValue(x));
		} else if (pressedThumb == THUMB_MAX) {
			setSelectedMaxValue(xToValue(x));
		}
		// Compared with equals, because the setters store whatever object toValue returns, even
		// when the number is unchanged.
		if (listener != null && (!oldMin.equals(selectedMin) || !oldMax.equals(selectedMax))) {
			listener.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax);
		}
	}

	private float getTrackLeft() {
		return getPaddingLeft() + thumbRadius;
	}

	private float getTrackRight() {
		return getWidth() - getPaddingRight() - thumbRadius;
	}

	private float valueToX(T value) {
		double range = absoluteMax.doubleValue() - absoluteMin.doubleValue();
		// For example, absolute 0 to 100 on a track from 24 to 424: value 25 gives fraction 0.25
		// and x 124. A zero range puts every value at the left end.
		double fraction = range == 0 ? 0 : (value.doubleValue() - absoluteMin.doubleValue()) / range;
		return (float) (getTrackLeft() + fraction * (getTrackRight() - getTrackLeft()));
	}

	private T xToValue(float x) {
		float trackWidth = getTrackRight() - getTrackLeft();
		// Clamping to 0..1 pins touches beyond either end to the absolute bounds; a track with no
		// width yields the minimum.
		double fraction = trackWidth <= 0 ? 0 : Math.max(0, Math.min(1, (x - getTrackLeft()) / trackWidth));
		return toValue(absoluteMin.doubleValue() + fraction * (absoluteMax.doubleValue() - absoluteMin.doubleValue()));
	}
}
