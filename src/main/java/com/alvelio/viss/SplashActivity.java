/*
 * Shows a web page passed in the launching intent inside a full-screen panel that slides up from
 * the bottom, and slides the panel away again to close. onCreate sizes the container to the
 * display height, hides the WebView and sets a scale so that a 640-pixel-wide page fills the
 * width. The first onResume reads the Uri extra, runs the slide-up animation and loads the page
 * when the animation ends. The WebViewClient reveals the view once a page finishes and closes the
 * activity on a load error. The back key walks the WebView history and, once it is empty, runs the
 * slide-down that finishes the activity.
 */
package com.alvelio.viss;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.alvelio.viss.commons.DisplayUtil;

public class SplashActivity extends Activity {

	/**
	 * Callers put a Uri under this key, which is read as a Parcelable and not as a String.
	 */
	public static final String EXTRA_URL = "url";
	/**
	 * Length in milliseconds of both the slide-up and the slide-down animation.
	 */
	private static final int DURATION = 750;
	/**
	 * Cleared on the first onResume so that the entrance animation and the page load happen once,
	 * not on every return to the foreground.
	 */
	boolean firstStart = true;
	WebView webView;
	View webViewContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		webView = (WebView) findViewById(R.id.webView);
		webViewContainer = findViewById(R.id.webViewContainer);

		((FrameLayout.LayoutParams) webViewContainer.getLayoutParams()).height = DisplayUtil.getDisplayHeight(this);

		// Stays hidden until onPageFinished, so a half-drawn page is not shown while loading.
		webView.setVisibility(View.INVISIBLE);
		WebViewClient client = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// A load error closes the activity instead of showing the WebView's error page.
				finish();
			}

		};
		webView.setWebViewClient(client);
		webView.setInitialScale(getScale());
		webView.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * setInitialScale takes a percentage, so scaling by display width over 640 makes
	 * 640-pixel-wide content span the screen. Example: a width of 1080 gives 1.6875, times 100 is
	 * 168.75, and intValue truncates that to 168.
	 */
	private int getScale() {
		float width = DisplayUtil.getDisplayWidth(this);
		Double val = width / Double.valueOf(640);
		return Double.valueOf(val * 100d).intValue();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (firstStart) {
			firstStart = false;
			Intent intent = getIntent();
			// A missing intent and a missing extra both yield null, which leads to finish below.
			final Uri uri = intent == null ? null : (Uri) intent.getParcelableExtra(EXTRA_URL);
			if (uri != null) {
				FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) webViewContainer
						.getLayoutParams());
				// A top margin of one display height places the container just below the visible
				// area; the animation then translates it up by the same amount to bring it to the
				// top.
				params.setMargins(0, DisplayUtil.getDisplayHeight(this), 0, 0);
				AnimatorSet animatorSet = new AnimatorSet();
				Animator anime = ObjectAnimator.ofFloat(webViewContainer, "translationY",
						-DisplayUtil.getDisplayHeight(this)).setDuration(DURATION);
				animatorSet.play(anime);
				animatorSet.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animator) {
					}

					@Override
					public void onAnimationRepeat(Animator animator) {
					}

					@Override
					public void onAnimationEnd(Animator animator) {
						// onPostExecute runs on the UI thread, so loadUrl is called there after
						// the empty background step.
						new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								return null;
							}

							@Override
							protected void onPostExecute(Void v) {
								webView.loadUrl(uri.toString());
							}
						}.execute();
					}

					@Override
					public void onAnimationCancel(Animator animator) {
					}
				});

				// The slide starts 200 ms after start(), so the entrance takes 950 ms in all
				// before loading begins.
				animatorSet.setStartDelay(200);
				animatorSet.start();
			} else {
				finish();
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first goes through the page history and closes the panel only when no history
			// is left; returning true consumes the key in both cases.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				dismissWebView();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void dismissWebView() {
		// Loading is stopped before the panel slides down; finish follows whether the animation
		// ends or is cancelled.
		webView.stopLoading();
		// Translating by a positive display height moves the container back below the screen,
		// reversing the entrance.
		Animator anime = ObjectAnimator.ofFloat(webViewContainer, "translationY",
				DisplayUtil.getDisplayHeight(this)).setDuration(DURATION);
		anime.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				finish();
			}

			@Override
			public void onAnimationCancel(Animator animator) {
				finish();
			}
		});
		anime.start();
	}
}
