/*
 * Static helpers for device identity, connectivity, storage, the soft keyboard, memory and the
 * screen. load must be called with a Context first, because until then getDeviceId and getVersion
 * return null. isMemoryLow checks the Java heap and, when memory is low, calls onMemoryLow.
 * onMemoryLow requests garbage collection and then notifies the observers registered on the shared
 * Observable that getMemoryLowObservable returns.
 */
package com.alvelio.viss.commons;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Observable;

/**
 * Utility methods for common device functions.
 */
public abstract class DeviceUtil {

	/**
	 * In bytes: 5 * 1024 * 1024 = 5,242,880.
	 */
	final static int MIN_FREE_MEMORY = 5 * 1024 * 1024; //5MB
	/**
	 * notifyObservers calls setChanged() first, so it reaches observers.
	 */
	private static Observable memoryLowObservable = new Observable() {
		@Override
		public boolean hasChanged() {
			// Returning true means callers that check hasChanged always see a pending change.
			return true;
		}

		@Override
		public void notifyObservers(Object data) {
			setChanged();
			super.notifyObservers(data);
		}
	};

	private static String androidId;
	private static String version;

	public static final void load(Context context) {
		androidId = Secure.getString(context.getContentResolver(),
				Secure.ANDROID_ID);
		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static String getDeviceId() {
		return androidId;
	}

	public static String getVersion() {
		return version;
	}

	public boolean isConnectedToInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts, so true can come before the link carries
		// data.
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
			return true;
		}

		return false;
	}

	public boolean hasExternalStoragePublicPicture(String textFileName) {
		// The file name is resolved against the public Pictures directory, and the method only
		// checks that the file exists there.
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File file = new File(path, textFileName);
		return file.exists();
	}

	public static boolean hideKeyboard(View viewInFocus, Context context, ResultReceiver resultReceiver) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the given view. resultReceiver, if given, is told the
		// keyboard's new state.
		return imm.hideSoftInputFromWindow(viewInFocus.getWindowToken(), 0, resultReceiver);
	}

	public static boolean showKeyboard(View view, Context context, ResultReceiver result) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm.showSoftInput(view, 0, result);
	}

	/**
	 * @return Max memory available to an app, in B
	 */
	public static long getMaxMemory() {
		Runtime rt = Runtime.getRuntime();
		// maxMemory is the heap ceiling in bytes, not the amount currently allocated.
		long maxMemory = rt.maxMemory();
		return maxMemory;
	}

	/**
	 * @param context
	 * @return memory class of the device (per-app heap limit), in MB
	 */
	public static int getMemoryClass(Context context) {
		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		int memoryClass = am.getMemoryClass();
		return memoryClass;
	}

	/**
	 * @return true if memory is critically low, triggers onMemoryLow()
	 */
	public static boolean isMemoryLow() {
		//if java allocated memory is over 80% of max and less than 5MB are free, then assume memory is critical
		boolean result = (float) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / getMaxMemory() >= .8 && Runtime.getRuntime().freeMemory() < MIN_FREE_MEMORY;
		// Both conditions must hold. For example, with a 64 MB max, 60 MB total and 4 MB free,
		// 56/64 = 0.875 is at least 0.8 and 4 MB is under 5 MB, so the result is true. With 6 MB
		// free, 54/64 = 0.84 still passes but 6 MB is not under 5 MB, so the result is false. Each
		// true result runs onMemoryLow again.
		if (result) {
			onMemoryLow();
		}

		return result;
	}

	public static void logHeap() {
		// Bytes are converted to MB by dividing by 1,048,576 (1024 * 1024). These figures describe
		// the native heap, not the Java heap.
		Double allocated=Double.valueOf(Debug.getNativeHeapAllocatedSize())/Double.valueOf(1048576.0);
		Double available=Double.valueOf(Debug.getNativeHeapSize())/1048576.0;
		Double free=Double.valueOf(Debug.getNativeHeapFreeSize())/1048576.0;

		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		Log.d("gettings", "debug. =================================");
		Log.d("gettings", "debug.heap native: allocated "+df.format(allocated)+"MB of "+df.format(available)+"MB ("+df.format(free)+"MB free)");
		Log.d("gettings", "debug.memory: allocated: " + df.format(Double.valueOf(Runtime.getRuntime().totalMemory()/1048576))+"MB of "+df.format(Double.valueOf(Runtime.getRuntime().maxMemory()/1048576))+"MB ("+
				df.format(new Double(Runtime.getRuntime().freeMemory()/1048576))+"MB free)");
	}

	/**
	 * 
	 * @param context
	 * @return true if screen is on
	 */
	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();
		return isScreenOn;
	}

	/**
	 * 
	 * @param context
	 * @return topActivity packageName
	 */
	@SuppressWarnings("unused")
	public static String getTopActivityPackageName(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the most recent task is requested, and get(0) throws if the list comes back empty.
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		Log.d("current task :", "CURRENT Activity ::"
				+ taskInfo.get(0).topActivity.getClass().getSimpleName());

		ComponentName componentInfo = taskInfo.get(0).topActivity;
		return componentInfo.getPackageName();
	}

	/**
	 * One shared static instance: observers added to it stay registered until they are removed.
	 */
	public final static Observable getMemoryLowObservable() {
		return memoryLowObservable;
	}

	public static void onMemoryLow() {
		System.gc();
		// Garbage collection is requested before observers run. Calling notifyObservers with no
		// argument gives them null as the data.
		memoryLowObservable.notifyObservers();
	}
}
