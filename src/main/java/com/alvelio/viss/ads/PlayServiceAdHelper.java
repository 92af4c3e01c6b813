package com.alvelio.viss.ads;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.io.File;
import java.util.Iterator;

/**
 * Basic class to response for loading and showing ad from google play service
 */
public abstract class PlayServiceAdHelper {
    public static final String TAG = PlayServiceAdHelper.class.getSimpleName();
    /**Google ad network id, the first part of the ad unit id*/
    protected int networkId = 0;
    /**
     * Ad site, the first part of the ad unit
     */
    protected String adSite = null;

    /**
     * Get the google ad network id
     */
    protected int getNetworkId(){
        return networkId;
    }

    /**
     * {@link PlayServiceAdHelper#adSite}
     */
    protected String getAdSite(){
        return adSite;
    }

    /**
     * Always returns MOBILE whatever the context; tablet-specific unit names need an override.
     */
    public DeviceType getDeviceType(Context context){
        return DeviceType.MOBILE;
    }

    /**
     * Device type
     */
    public enum DeviceType {
        MOBILE("Mobile"), TABLET("Tablet");

        private String value = null;

        private DeviceType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Ad type
     */
    public enum AdType {
        INTERSTITIAL_AD("Interstitial_Ad"), LEADERBOARD("Leaderboard");

        private String value = null;

        private AdType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
    /**
     * Width is the full screen width in dp, rounded down; height keeps the original aspect ratio.
     * The height is computed in integer arithmetic, so it is truncated. Example: 1080 px at
     * density 3 gives 360 dp, and 320x50 becomes 360x56 (from 56.25).
     */
    public static AdSize reAdSize(Activity activity, AdSize originAdSize) {
        DisplayMetrics metrics = PlayServiceAdHelper.getDisplayMetrics(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        int wPixels = (int) Math.floor(metrics.widthPixels / density);
        int hPixels = (int) Math.ceil((((wPixels * originAdSize.getHeight()) / originAdSize.getWidth())));
        return new AdSize(wPixels, hPixels);
    }

    @SuppressWarnings("deprecation")
	private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getRealMetrics(metrics);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                metrics.widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                metrics.heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception e) {
                Log.i("Logger", e.toString());
            }
        } else {
            metrics = context.getResources().getDisplayMetrics();
        }
        return metrics;
    }

    /**
     * Compose the parts to the ad unit id, each part prefixed with a separator
     */
    protected String getAdUnitId(Object... units) {
        StringBuffer sb = new StringBuffer();
        if (units != null) {
            for (Object u : units) {
                if (u != null) {
                    sb.append(File.separator + u);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Compose the parts to the ad unit, add splits between each part
     */
    protected String getAdUnit(Object... units) {
        StringBuffer sb = new StringBuffer();
        if (units != null) {
            for (Object u : units) {
                if (u != null) {
                    if (sb.length() > 0) {
                        sb.append("_" + u);

                    } else {
                        sb.append(u);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Create publisher ad request
     *
     * @param extras the parameters uses for ad category
     */
    protected PublisherAdRequest getPublisherAdRequest(AdMobExtras extras) {
        return new PublisherAdRequest.Builder().addNetworkExtras(extras).build();
    }

    /**
     * Create ad category bundle
     *
     * @param values the parameters uses for ads category
     */
    protected synchronized AdMobExtras getAdMobExtras(ContentValues values) {
        Bundle bundle = new Bundle();
        if (values != null) {
            for (Iterator<java.util.Map.Entry<String, Object>> it = values.valueSet().iterator(); it
                    .hasNext(); ) {
                java.util.Map.Entry<String, Object> entry = it.next();
                bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return new AdMobExtras(bundle);
    }

    /**
     * Override the method if you want to change the inflow parameters
     */
    protected AdSize[] prepareAdSizes(AdSize... _adSizes) {
        return _adSizes;
    }

    /**
     * Create PublisherAdView
     *
     * @param adSizes  the size of the ad, if multi-size, implement the method prepareAdSizes
     * @param request  ad request
     * @param units    the parameters of the adUnitID, every part will join to be ad unit id
     */
    protected PublisherAdView getPublisherAdView(Activity activity, AdSize[] adSizes,
                                                 PublisherAdRequest request, Object... units) {
        PublisherAdView adView = new PublisherAdView(activity);
        adView.setAdSizes(adSizes);
        adView.setAdUnitId(getAdUnitId(units));
        adView.loadAd(request);
        return adView;
    }

    /**
     * Create PublisherAdView
     *
     * @param adSize     the size of the ad, if multi-size, implement the method prepareAdSizes
     * @param request    ad request
     * @param adUnitID   adUnitID
     */
    protected PublisherAdView getPublisherAdView(Activity activity, AdSize[] adSize,
                                                 PublisherAdRequest request, String adUnitID) {
        PublisherAdView adView = new PublisherAdView(activity);
        adView.setAdSizes(adSize);
        adView.setAdUnitId(adUnitID);
        adView.loadAd(request);

        return adView;
    }

    /**
     * Create PublisherAdView
     *
     * @param adListener event listener
     * @param adSize     the size of the ad, if multi-size, implement the method prepareAdSizes
     * @param request    ad request
     * @param adUnitID   adUnitID
     */
    protected PublisherAdView getPublisherAdView(Activity activity, AdListener adListener,
                                                 AdSize[] adSize, PublisherAdRequest request, String adUnitID) {
        PublisherAdView adView = new PublisherAdView(activity);
        adView.setAdListener(adListener);
        adView.setAdSizes(adSize);
        adView.setAdUnitId(adUnitID);
        adView.loadAd(request);

        return adView;
    }

    /**
     * Ad listener for showing banner ad fit the phone screen size
     */
    protected AdListener getFitPhoneSizeAdListener(final Activity activity,
                                                   final PublisherAdView _adView) {

        return new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Any error hides the view.
                switch (errorCode) {
                    default:
                        // AD not shown
                        _adView.setVisibility(View.GONE);
                        break;
                }

            }


            @Override
            public void onAdLoaded() {
                try {
                    // Stretches the loaded ad to the screen width. Any failure here is only
                    // printed, so the load callback never throws.
                    _adView.setAdSizes(reAdSize(activity, _adView.getAdSize()));
                    _adView.setVisibility(View.VISIBLE);
                } catch (Exception _e) {
                    _e.printStackTrace();
                }
            }
        };
    }

    /**
     * Ad listener for showing overlay ad in its loaded size
     */
    protected AdListener getOverlayFitPhoneSizeAdListener(final Activity activity,
                                                          final PublisherAdView _adView) {

        return new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                switch (errorCode) {
                    default:
                        // AD not shown
                        _adView.setVisibility(View.GONE);
                        break;
                }

            }

            @Override
            public void onAdLoaded() {

                try {
                    _adView.setVisibility(View.VISIBLE);
                } catch (Exception _e) {
                    _e.printStackTrace();
                }
            }
        };
    }

    /**
     * Prepare ad view
     */
    public PublisherAdView prepareAdView(Activity activity, PublisherAdView adView,
                                         AdSize[] adSize, PublisherAdRequest request, String adUnitID) {
        // The listener is set before loadAd so that the load callbacks reach it. The view starts
        // GONE and is shown only when loading succeeds.
        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.setAdListener(getFitPhoneSizeAdListener(activity, adView));
        adView.setAdSizes(adSize);
        adView.setAdUnitId(adUnitID);
        adView.loadAd(request);
        adView.setVisibility(View.GONE);

        return adView;
    }

    /**
     * Prepare overlay ad view
     */
    public PublisherAdView prepareOverlayAdView(Activity activity, PublisherAdView adView,
                                                AdSize[] adSize, PublisherAdRequest request, String adUnitID) {
        // Overlay ads wrap their content instead of filling the width, and are shown at their
        // loaded size.
        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.setAdListener(getOverlayFitPhoneSizeAdListener(activity, adView));
        adView.setAdSizes(adSize);
        adView.setAdUnitId(adUnitID);
        adView.loadAd(request);
        adView.setVisibility(View.GONE);
        return adView;
    }

    /**
     * Show the ad in the customer ad container
     */
    protected void show(ViewGroup adContainer, PublisherAdView adView) {
        // With a null container, the ad still loads but is never attached.
        if (adContainer != null) {
            clearAd(adContainer);
            adContainer.addView(adView);
        }
    }

    /**
     * Clear ad in the customer ad container
     */
    protected void clearAd(ViewGroup adContainer) {
        try {
            // Only the first child is destroyed. If it is not a PublisherAdView, the cast fails,
            // the exception is printed and the old views are not removed. An empty container skips
            // the destroy step.
            PublisherAdView publisherAdView = (PublisherAdView) adContainer.getChildAt(0);
            if (publisherAdView != null) {
                publisherAdView.destroyDrawingCache();
                publisherAdView.destroy();
            }
            adContainer.removeAllViews();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
