/*
 * Builds and shows Google Publisher ads through a single shared AdHelper. initAdConfig stores the
 * network id and ad site that every later request reads, so it must run first. Each display method
 * turns a ContentValues map into AdMobExtras and builds a request. It joins site, device, optional
 * category, ad type and size into an ad unit with getAdUnit, and prefixes it with the network id
 * via getAdUnitId. It then loads either an interstitial that shows itself once loaded or a
 * PublisherAdView placed in a container. Listeners keep ad views hidden until a load succeeds and
 * relay interstitial events to an AdEventListener.
 */
package com.alvelio.viss.ads;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.alvelio.viss.activity.MyTabActivity;
import com.alvelio.viss.util.Util;

public class AdHelper extends PlayServiceAdHelper {
    
    /**************************************Ad Site**************************************/

    /**
     * Production
     */
    public static final String PRODUCTION_AD_SITE = "Viss";
    

    /**
     * Development
     */
    public static final String DEVELOPMENT_AD_SITE = "_Test";

    /**************************************Ad Site**************************************/

    /**************************************My TV Network**************************************/

    public static final int NETWORK_ID = 22167478;


    /**************************************My TV Network**************************************/

    /**************************************Default Size**************************************/

    /**
     * Phone splash size(320x480)
     */
    public static final AdSize PHONE_SPLASH_ADSIZE = new AdSize(320, 480);

    /**
     * Tablet splash size(640x960)
     */
    public static final AdSize TABLET_SPLASH_ADSIZE = new AdSize(640, 960);

    /**
     * Phone banner size(320x50)
     */
    public static final AdSize PHONE_BANNER_ADSIZE = new AdSize(320, 50);

    /**
     * Tablet banner size(640x100)
     */
    public static final AdSize TABLET_BANNER_ADSIZE = new AdSize(640, 100);

    /**************************************Default Size**************************************/

    /**************************************Category Name**************************************/

    public static final String APP = "mytv";
    public static final String HOME = "home";

    /**************************************Category Name**************************************/

    /**************************************Size String**************************************/

    public static final String X = "x";

    public static final String SPLASH_AD_SIZE = "320x480";

    public static final String SPLASH_AD_SIZE_TABLET = "640x960";

    public static final String BANNER_AD_SIZE = "320x50";

    public static final String BANNER_AD_SIZE_TABLET = "640x100";

    /**************************************Size String**************************************/

    /**************************************Category**************************************/

    public static final String FEMALE = "female";
    public static final String MALE = "male";
    public static final String USER = "user";
    public static final String GUEST = "guest";
    public static final String MEMBER = "member";
    public static final String GENERAL = "general";
    public static final String SPLASH = "splash";

    public static final String GENDER = "gender";
    public static final String DEVICE_TYPE = "dtype";
    public static final String AD_TYPE = "adtype";
    public static final String APP_NAME = "appname";
    public static final String DOMINATOR = "dominator";

    public static final String CATEGORY = "category";
    public static final String PROGRAMME = "programme";
    public static final String EPISODE = "episode";

    /**************************************Category**************************************/

    /**
     * Shared AdHelper instance
     */
    private static AdHelper HELPER = null;

    /**
     * Creates the instance on the first call; later calls return the same object, so the config
     * set by initAdConfig is shared by all callers.
     */
    public static AdHelper getInstance() {
        if (HELPER == null) {
            synchronized (AdHelper.class) {
                if (HELPER == null) {
                    HELPER = new AdHelper();
                }
            }
        }
        return HELPER;
    }

    /**
     * Until this runs, networkId is 0 and adSite is null. getAdUnit skips null parts, so a splash
     * unit would be Mobile_Interstitial_Ad_320x480 and its id /0/Mobile_Interstitial_Ad_320x480.
     */
    public void initAdConfig(int networkId, String adSite) {
        this.networkId = networkId;
        this.adSite = adSite;
    }

    private boolean hasDominator = false;


    /**
     * Create contentValues for General category
     */
    private ContentValues getContentValues(Context context, DeviceType dType, AdType adType,
                                          String dominator) {

        ContentValues values = new ContentValues();
        values.put(DEVICE_TYPE, dType.getValue());
        values.put(AD_TYPE, adType.getValue());
        values.put(APP_NAME, APP);
        // A null dominator is stored as X, so the key is always present; getAdMobExtras later
        // turns every value into a string for the extras bundle.
        values.put(DOMINATOR, dominator == null ? X : dominator);
        values.put(USER, GUEST);
        values.put(GENDER, X);
        return values;
    }

    /**
     * Create contentValues for Category, Programme, Episode category
     */
    private ContentValues getContentValues_Cate(Context context, DeviceType dType, AdType adType,
                                                String category, String programme, String episode) {
        ContentValues values = new ContentValues();

        values.put(DEVICE_TYPE, dType.getValue());
        values.put(AD_TYPE, adType.getValue());
        values.put(APP_NAME, APP);
        // Null and empty strings both fall back to X, so category "" with programme news gives
        // category=x, programme=news.
        values.put(CATEGORY, category == null || category.equals("") ? X : category);
        values.put(PROGRAMME, programme == null || programme.equals("") ? X : programme);
        values.put(EPISODE, episode == null || episode.equals("") ? X : episode);
        values.put(USER, GUEST);

        return values;
    }

    /**
     * Replaces the base listener, which resizes the view to the screen width on load. This one
     * only shows the view at its loaded size, and it clears MyTabActivity.isreturn when a click
     * leaves the app. displayBannerAd gets it through prepareAdView.
     */
    @Override
    protected AdListener getFitPhoneSizeAdListener(final Activity activity, final PublisherAdView adView) {
        return new AdListener() {
        	
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// The switch has only a default branch, so every error code hides the view and the
				// container keeps no blank ad space.
				switch (errorCode) {
				default:
					// AD not shown
					adView.setVisibility(View.GONE);
					break;
				}

			}
        	
			@Override
			public void onAdLeftApplication() {
				MyTabActivity.isreturn = false;
			}
			
			@Override
            public void onAdLoaded() {
                try {
                	// The view becomes visible only here, because prepareAdView hides it right
                	// after loadAd.
                	adView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    /**************************************Splash AD**************************************/

    /**
     * Listener that shows the interstitial once loaded and forwards events to the given listener
     */
    private AdListener getSplashAdListener(final PublisherInterstitialAd interstitialAd,
                                           final AdEventListener listener) {
        // Of the five event codes, this listener sends only FAILED (with the error code as the
        // first extra param), CLOSED and LEFT_APP. The listener must not be null, or those events
        // throw.
        return new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                listener.onAdEvent(AdEventListener.FAILED, errorCode);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                listener.onAdEvent(AdEventListener.CLOSED);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                listener.onAdEvent(AdEventListener.LEFT_APP);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The interstitial shows itself as soon as it loads, without any call from the
                // caller; the isLoaded check keeps show from running when the ad is not ready.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        };
    }

    public void displayGeneralSplashAd(final Activity activity, final AdEventListener listener) {
        // Empty values give an empty extras bundle, so no targeting keys go with the splash
        // request.
        ContentValues values = new ContentValues();
        AdMobExtras extras = getAdMobExtras(values);
        PublisherAdRequest request = getPublisherAdRequest(extras);
        // With adSite Viss and networkId 22167478, the unit is Viss_Mobile_Interstitial_Ad_320x480
        // and the id /22167478/Viss_Mobile_Interstitial_Ad_320x480. The device part comes from
        // getDeviceType, which the base class answers with MOBILE.
        String adunit = getAdUnit(getAdSite(), getDeviceType(activity).getValue(),
                AdType.INTERSTITIAL_AD.getValue(), SPLASH_AD_SIZE);
        String adUnitID = getAdUnitId(getNetworkId(), adunit);
        PublisherInterstitialAd interstitialAd = new PublisherInterstitialAd(activity);
        interstitialAd.setAdListener(getSplashAdListener(interstitialAd, listener));
        interstitialAd.setAdUnitId(adUnitID);
        interstitialAd.loadAd(request);
    }


    /**
     * Uses the same splash unit as the interstitial overload, but loads it into an embedded
     * PublisherAdView. Only the caller's adListener is attached, so it alone must make the view
     * visible.
     */
    public PublisherAdView displayGeneralSplashAd(Activity activity, ViewGroup adContainer, AdListener adListener) {
        ContentValues values = new ContentValues();
        AdMobExtras extras = getAdMobExtras(values);
        PublisherAdRequest request = getPublisherAdRequest(extras);
        getDeviceType(activity);
        String adunit = getAdUnit(getAdSite(), getDeviceType(activity).getValue(),
                AdType.INTERSTITIAL_AD.getValue(), SPLASH_AD_SIZE);
        String adUnitID = getAdUnitId(getNetworkId(), adunit);
        
        PublisherAdView adView = new PublisherAdView(activity);
        // prepareAdSizes passes the single size through unchanged. Tablets, as judged by
        // Util.isTabletDevice, get 640x960 and others get 320x480.
        AdSize[] adSize = prepareAdSizes(Util.isTabletDevice(activity) ? TABLET_SPLASH_ADSIZE:PHONE_SPLASH_ADSIZE);
        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.setAdListener(adListener);
        adView.setAdSizes(adSize);
        adView.setAdUnitId(adUnitID);
        adView.loadAd(request);
        // Hidden after loadAd starts, so the view takes no space until the caller's listener shows
        // it.
        adView.setVisibility(View.GONE);
        // show destroys and removes any ad already in the container before adding this one. A null
        // container leaves the view loading but unattached, and it is still returned.
        show(adContainer, adView);
        return adView;
    }

    public PublisherAdView displayBannerAd(Activity activity, ViewGroup adContainer, String category) {
        ContentValues values = new ContentValues();
        AdMobExtras extras = getAdMobExtras(values);
        PublisherAdRequest request = getPublisherAdRequest(extras);
        DeviceType deviceType = getDeviceType(activity);
        // The category sits between device and ad type. With category home this yields
        // Viss_Mobile_home_Leaderboard_320x50; a null category is dropped, giving
        // Viss_Mobile_Leaderboard_320x50.
        String adunit = getAdUnit(getAdSite(), deviceType.getValue(), category,
                AdType.LEADERBOARD.getValue(), BANNER_AD_SIZE);
        String adUnitID = getAdUnitId(getNetworkId(), adunit);
        PublisherAdView adView = new PublisherAdView(activity);
        AdSize[] adSize = prepareAdSizes(Util.isTabletDevice(activity) ? TABLET_BANNER_ADSIZE:PHONE_BANNER_ADSIZE);
        // prepareAdView sets a full-width layout, attaches this class's fit listener, loads the ad
        // and hides the view until onAdLoaded.
        prepareAdView(activity, adView, adSize, request, adUnitID);
        show(adContainer, adView);
        return adView;
    }
    

    /**************************************Splash AD**************************************/


    /**
     * Receives ad events, identified by the event codes below
     */
    public interface AdEventListener {
        public int CLOSED = 1;
        public int FAILED = 2;
        public int LEFT_APP = 3;
        public int LOADED = 4;
        public int OPENED = 5;

        public void onAdEvent(int eventCode, Object... params);
    }

}
