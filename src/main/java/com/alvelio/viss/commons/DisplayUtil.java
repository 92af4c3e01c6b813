package com.alvelio.viss.commons;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DisplayUtil {

	/**
	 * Converts dip to pixels independent of dpi resolution specification.
	 * 
	 * @param context
	 * @param dip
	 * @return Converted pixels from parameters.
	 */
	public static final int dipToPx(Context context, int dip) {
		// The product is truncated, not rounded. At density 1.5, 11 dip gives 16 px (16.5).
		return (int) (dip * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * 
	 * @param context
	 * @return the display's density (1.0 by default, .75 on low density, 1.5 on
	 *         high density, 2.0 on ultra high density)
	 */
	public final static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Converts pixels to dip independent of dpi resolution specification.
	 * 
	 * @param context
	 * @param px
	 * @return Converted dip from parameters.
	 */
	public static final int pxToDip(Context context, int px) {
		// This also truncates: 25 px at density 1.5 gives 16 dip (16.67).
		return (int) (px / context.getResources().getDisplayMetrics().density);
	}

	/**
	 * 
	 * @param activity
	 * @return physical width
	 */
	public final static float getDisplayWidth(Context activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	/**
	 * 
	 * @param activity
	 * @return physical height
	 */
	public final static int getDisplayHeight(Context activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}
	
	/**
	 * 
	 * @param context
	 * @return {@link Configuration#ORIENTATION_LANDSCAPE} or {@link Configuration#ORIENTATION_PORTRAIT} based on the proportions of current screen
	 */
	public static int getOrientationByScreenAspectRatio(Context context) {
		// A square screen (width equal to height) counts as portrait.
		int screenOrientation = (getDisplayWidth(context) <= getDisplayHeight(context))
				? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		return screenOrientation;
	}
}
