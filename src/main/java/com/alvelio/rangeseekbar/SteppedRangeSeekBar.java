package com.alvelio.rangeseekbar;

import android.content.Context;

/**
 * An integer RangeSeekBar whose values snap to whole steps from the absolute minimum.
 */
public class SteppedRangeSeekBar extends RangeSeekBar<Integer> {

	private final int step;

	public SteppedRangeSeekBar(int absoluteMin, int absoluteMax, int step, Context context) {
		super(absoluteMin, absoluteMax, context);
		this.step = step;
	}

	@Override
	protected Integer toValue(double value) {
		int min = getAbsoluteMinValue();
		int max = getAbsoluteMaxValue();
		int snapped = step > 0 ? min + (int) Math.round((value - min) / step) * step : (int) Math.round(value);
		return Math.max(min, Math.min(max, snapped));
	}
}
