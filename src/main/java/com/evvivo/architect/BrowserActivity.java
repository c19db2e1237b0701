/*
 * Opens the address in the launching intent's "URL" extra in a plain full-screen WebView with
 * JavaScript, DOM storage and zoom turned on. Each link that is followed loads in the same view,
 * and onDestroy takes the view down and releases it.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class BrowserActivity extends Activity {

	private WebView webView;
	private LinearLayout layout;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// Null when the intent has no "URL" extra.
		final String url = intent.getStringExtra("URL");
		this.layout = new LinearLayout(this);
		final FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		this.layout.setLayoutParams(frameLayoutParams);
		this.layout.setOrientation(LinearLayout.VERTICAL);

		this.webView = new WebView(this);

		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		this.webView.setLayoutParams(layoutParams);
		this.webView.setFocusable(true);
		this.webView.setFocusableInTouchMode(true);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.webView.getSettings().setDomStorageEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		this.webView.getSettings().setAppCacheEnabled(true);
		this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		this.webView.getSettings().setBuiltInZoomControls(true);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		this.webView.getSettings().setDisplayZoomControls(false);

		this.webView.setWebViewClient(new WebViewClient()
		{

			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
			{

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url)
			{
				// Loading the link here and returning true keeps navigation in this view instead
				// of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});

		this.layout.addView(this.webView);

		this.setContentView(this.layout);
		this.webView.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		// The view is detached first; loading about:blank stops the current page before destroy,
		// and the field is then set to null.
		this.layout.removeAllViews();
		if(this.webView != null){
			this.webView.clearHistory();
			this.webView.clearCache(true);
			this.webView.loadUrl("about:blank");
			this.webView.freeMemory();
			this.webView.destroy();
			this.webView = null;
		}
		super.onDestroy();
	}
}
