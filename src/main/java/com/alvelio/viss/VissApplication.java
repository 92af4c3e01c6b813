/*
 * Sets up process-wide services when the app starts and keeps a list of activities to finish on
 * termination. onCreate starts the testing SDK only for a matching signing certificate, then loads
 * the account, device and other managers and sets the request locale. It also hooks a low-memory
 * observer and a network-error observer, configures ads and the bitmap cache, and finally
 * configures the image loader. addActivity and removeActivity maintain the list that onTerminate
 * finishes and clears.
 */
package com.alvelio.viss;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.testflightapp.lib.TestFlight;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.SinaWeiboManager;
import com.alvelio.viss.account.TencentManager;
import com.alvelio.viss.ads.AdHelper;
import com.alvelio.viss.commons.DeviceUtil;
import com.alvelio.viss.commons.SignatureUtil;
import com.alvelio.viss.commons.bitmap.BitmapCache;
import com.alvelio.viss.commons.network.HTTPRequest;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.loader.LoaderHelper;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.ServiceRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class VissApplication extends Application {

	/**
	 * Holds strong references to the activities finished in onTerminate until they are removed.
	 */
	private List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();

	   String key = "FF:34:DE:5A:73:CF:80:2E:F0:23:72:DE:72:A4:1E:1B";

		// The SDK starts only when the APK is signed with the certificate whose MD5 fingerprint
		// equals key.
		if (SignatureUtil.isSignedBy(getApplicationContext(), key, "MD5")) {
			// TestFlight
			TestFlight.takeOff(this, "YOUR_TESTFLIGHT_APP_TOKEN");
		}


		// load Account Manager
		AccountManager.getInstance().load(getApplicationContext());

		// load Device Info
		DeviceUtil.load(getApplicationContext());

		// set request locale
		ServiceRequest.setLocale(getResources().getString(R.string.locale));

		JSONRequest.onApplicationCreate();

		// load sina weibo manager
		SinaWeiboManager.getInstance().load(getApplicationContext());
		// The Handler is created on the main thread here, so it posts to the main looper.
		SinaWeiboManager.getInstance().setHandler(new Handler());

		// load tencent manager
		TencentManager.getInstance().load(getApplicationContext());

		// clearup on ram low
		DeviceUtil.getMemoryLowObservable().addObserver(new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				// On low memory, inactive loader helpers are dropped to free RAM.
				LoaderHelper.clearInactiveHelpers();
			}
		});

		// exception report
		HTTPRequest.getNetworkErrorObservable().addObserver(new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				// data is cast to Exception, so this observable must pass an Exception; its class
				// name and message become the parameters of a Connection_Error event.
				Exception exception = (Exception) data;
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("exception", exception.getClass().getName());
				params.put("message", exception.getMessage());
				Analytics.logEvent("Connection_Error", params, false);
			}
		});
		
		// add ad config
		AdHelper.getInstance().initAdConfig(AdHelper.NETWORK_ID, AdHelper.PRODUCTION_AD_SITE);
		BitmapCache.getInstance().init(getApplicationContext());
		
		// init imageLoader
		initImageLoader(getApplicationContext());
		

	}
	
	private void initImageLoader(Context context) {
		// UNIVERSAL IMAGE LOADER SETUP
		File cacheDir = StorageUtils.getCacheDirectory(context);
		// Decoded images are capped at 480x800 in memory and on disk. The memory cache holds up to
		// 6 * 1024 * 1024 = 6291456 bytes with LRU eviction and keeps one size per image. Loading
		// threads run at NORM_PRIORITY - 2 = 3, and the newest queued task runs first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.memoryCacheExtraOptions(480, 800)
				.diskCacheExtraOptions(480, 800, null)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCache(new LruMemoryCache(6 * 1024 * 1024))
				.denyCacheImageMultipleSizesInMemory()
				.discCache(new LimitedAgeDiscCache(cacheDir, 60*60*24)) // 1 Day
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.imageDownloader(new BaseImageDownloader(context))
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public void onTerminate() {
		super.onTerminate();
		// Each non-null activity is finished before the list is emptied.
		for (Activity activity : activities) {
			if (activity != null) {
				activity.finish();
			}
		}
		if (activities != null) {
			activities.clear();
		}
	}
}
