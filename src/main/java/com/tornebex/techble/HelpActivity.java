/*
 * Shows help pages in an in-app WebView, with a progress bar and a close button. onCreate first
 * maps the device language to a locale code, then initView uses that code to choose and load a
 * help URL, so getLocale must run before initView. Link taps stay inside the WebView. The progress
 * bar is shown while a page loads and hidden when it finishes. The hardware Back key steps back
 * through page history before it leaves the activity.
 */
package com.tornebex.techble;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.Locale;

public class HelpActivity extends Activity implements View.OnClickListener {

	private ProgressBar mProgress;
	private WebView mWebView;
	private Button btnBack;

	private static final int US = 1;
	private static final int SPAIN = 2;
	private static final int RUSSIA = 3;
	private static final int KOREA = 4;

	/**
	 * Set only by getLocale, to one of the four codes above; any unmatched language falls back to
	 * US, so the switch in initView always loads a page.
	 */
	private int miLocaleCode;

	public static final String HELP_US = "http://docs.example/help/en/";
	public static final String HELP_ES = "http://docs.example/help/es/";
	// Russian has no own help pages and uses the English ones
	public static final String HELP_RU = "http://docs.example/help/en/";
	public static final String HELP_KO = "http://docs.example/help/ko/";

	public static final String TAG = "TechBLE43_Main";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helppage);

		getLocale();
		initView();
	}

	public void initView() {
		mProgress = (ProgressBar) findViewById(R.id.progressBar1);

		mWebView = (WebView) findViewById(R.id.web_help);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);

		// Example: a device language of "ru" gives RUSSIA, which loads the English pages.
		switch (miLocaleCode) {

		case US:
			mWebView.loadUrl(HELP_US);
			break;
		case SPAIN:
			mWebView.loadUrl(HELP_ES);
			break;
		case RUSSIA:
			mWebView.loadUrl(HELP_US);
			break;
		case KOREA:
			mWebView.loadUrl(HELP_KO);
			break;
		}

		mWebView.setWebViewClient(new WebViewClientClass());
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				Log.i(TAG, "PROGRESS __ " + progress);
				// progress runs from 0 to 100 and fills the bar that onPageStarted makes visible.
				mProgress.setProgress(progress);

			}
		});

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

	}

	private class WebViewClientClass extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mProgress.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mProgress.setVisibility(View.VISIBLE);

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back walks the WebView history first; only when there is none does the default handling
		// close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_back:
			finish();
			break;

		}
	}

	/**
	 * Compares only the language part of the default locale, not the country, so both en-GB and
	 * en-US map to US.
	 */
	private void getLocale() {
		String strLocale = Locale.getDefault().getLanguage();
		if (strLocale.equalsIgnoreCase(Locale.ENGLISH.getLanguage())) {
			miLocaleCode = US;
		} else if (strLocale.equalsIgnoreCase("es")) {
			miLocaleCode = SPAIN;
		} else if (strLocale.equalsIgnoreCase("ru")) {
			miLocaleCode = RUSSIA;
		} else if (strLocale.equalsIgnoreCase("ko")) {
			miLocaleCode = KOREA;
		} else {
			miLocaleCode = US;
		}
	}

}
