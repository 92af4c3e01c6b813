/*
 * Shows a full-screen ad, which MyTabActivity opens when the user returns after a long absence.
 * AdHelper loads the ad into banner_container and reports back through the listener. The listener
 * shows the ad view on load and closes the screen on any load failure. When the ad is closed or
 * leaves the app, it sets MyTabActivity.isreturn to false, so the tab screen's next resume skips
 * another ad. The close button simply finishes.
 */
package com.alvelio.viss.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.alvelio.viss.R;
import com.alvelio.viss.ads.AdHelper;

public class SplashAdActivity extends Activity {
	// 广告对象
	private PublisherAdView adView;
	private LinearLayout banner_container;
	private ImageButton close;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_ad);
		init();
	}
	
	private void init(){
		banner_container = (LinearLayout) findViewById(R.id.banner_container);
		close = (ImageButton) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The field is set only when this call returns and is cleared in onDestroy, so the
		// callbacks check it for null.
		adView = AdHelper.getInstance().displayGeneralSplashAd(this, banner_container, new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Makes the tab screen's next resume skip showing this ad again.
                MyTabActivity.isreturn = false;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                switch (errorCode) {
                    // Every error code takes this branch: hide the ad view and close the screen.
                    default:
                    	if (adView != null) {
                            adView.setVisibility(View.GONE);
						}
                    	SplashAdActivity.this.finish();
                }


            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                // Leaving the app for the ad also suppresses the next ad on return.
                MyTabActivity.isreturn = false;
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			// Drops the reference to the ad view with the screen.
			adView = null;
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		  try {
			if (adView != null) {
				 // Re-applies the current ad size after a configuration change; any failure is
				 // printed and ignored.
				 AdSize adsize = adView.getAdSize();
				 adView.setAdSizes(adsize);
			}
		  } catch (Exception e) {
			e.printStackTrace();
		}
		  super.onConfigurationChanged(newConfig);
	}
	
	
	

}
