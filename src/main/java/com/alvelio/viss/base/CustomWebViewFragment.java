/*
 * A fragment that shows one web page in a WebView, with an optional bottom toolbar of back,
 * forward and refresh buttons. onCreate reads the URL and the toolbar flag from the argument
 * bundle. onCreateView builds the layout or reuses the kept one, sets up the WebView once,
 * installs the client from getWebViewClient, sets the bottom margin from the flag and loads the
 * URL. The three click listeners act on the same webView field, so they depend on onCreateView
 * having run. onStart and onStop switch the host window's soft input mode while the fragment is
 * started.
 */
package com.alvelio.viss.base;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.alvelio.viss.R;

@SuppressLint("SetJavaScriptEnabled")
public class CustomWebViewFragment extends Fragment {

	/**
	 * Argument keys read in onCreate: callers put the URL string and the toolbar flag under these
	 * names.
	 */
	public static final String KEY_URL = "url";
	public static final String KEY_SHOW_MENU = "showMenu";

	/**
	 * These defaults apply when no argument bundle is given: an empty URL and a hidden toolbar.
	 */
	protected String urlToLoad = "";
	protected Boolean showMenu = false;
	protected WebView webView;
	protected View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// If the bundle lacks the URL key, getString gives null. A missing flag key gives
			// false from getBoolean, which hides the toolbar.
			urlToLoad = args.getString(KEY_URL);
			showMenu = args.getBoolean(KEY_SHOW_MENU);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across view recreation. A reused view must first be detached
		// from its old parent, if it still has one, because a View can have only one parent.
		if (view == null) {
			view = inflater.inflate(R.layout.web_view_base, null);
		} else if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		// Settings are applied only the first time the WebView is found, so a reused view keeps
		// its configured WebView.
		if (webView == null) {
			webView = ((WebView) view.findViewById(R.id.main_web_view));
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
		}

		// This is set again on every view creation, so a subclass that overrides getWebViewClient
		// has its client used each time.
		webView.setWebViewClient(getWebViewClient()); //can be overridden

		ImageButton backButton = (ImageButton) view.findViewById(R.id.imageButtonBack);
		backButton.setOnClickListener(onBackClickListener);

		ImageButton forwardButton = (ImageButton) view.findViewById(R.id.imageButtonForward);
		forwardButton.setOnClickListener(onForwardClickListener);

		ImageButton refreshButton = (ImageButton) view.findViewById(R.id.imageButtonRefresh);
		refreshButton.setOnClickListener(onRefreshClickListener);

		// The cast requires the WebView's parent in the layout to be a RelativeLayout.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		if (showMenu) {
			// setMargins takes pixels, so the 50 pixel bottom margin keeps the page clear of the
			// toolbar. With the toolbar gone, a zero margin lets the page fill the view.
			lp.setMargins(0, 0, 0, 50);
		} else {
			view.findViewById(R.id.webview_toolbar_bottom).setVisibility(View.GONE);
			lp.setMargins(0, 0, 0, 0);
		}
		webView.setLayoutParams(lp);

		Log.d("debug", "loading url:" + urlToLoad);
		// The URL is loaded again each time onCreateView runs, including when a kept view is
		// reused.
		webView.loadUrl(urlToLoad);
		return view;
	}

	/**
	 * Public fields, so other code can attach the same actions. Each listener uses webView, which
	 * stays null until onCreateView has run.
	 */
	public OnClickListener onBackClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("debug", "going back");
			webView.goBack();
		}
	};

	public OnClickListener onForwardClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("debug", "going foward");
			webView.goForward();
		}
	};

	public OnClickListener onRefreshClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("debug", "going refreshing");
			webView.reload();
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// enable keyboard adjust resize mode
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onStop() {
		// The mode is set to unspecified, not back to whatever mode the activity had before
		// onStart.
		super.onStop();
		// disable softInputMode again
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
	}

	public WebViewClient getWebViewClient() {
		return webViewClient;
	}

	public WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The URL is loaded in this same WebView, so followed links stay inside the fragment.
			view.loadUrl(url);
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			Log.d("debug", "Custom loading:" + url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Log.d("debug", "onReceivedSslError");
			// Cancelling stops loading a page whose certificate check failed, so that page is not
			// shown.
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Load errors are only logged, and no error page is shown.
			Log.d("debug", "onReceivedError");
		}
	};
}
