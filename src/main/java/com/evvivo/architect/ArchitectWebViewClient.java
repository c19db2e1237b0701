package com.evvivo.architect;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class ArchitectWebViewClient extends WebViewClient {

	private static final String TAG = ArchitectWebViewClient.class.getSimpleName();

	/**
	 * Starts true, so a navigation before any page has loaded does not clear the script queue.
	 */
	private boolean pageLoadFinished = true;

	private String lastLoadedUrl;
	private boolean pendingCacheClear = false;
	private boolean pageStarted = false;

	private boolean loadError = false;

	/**
	 * Copy-on-write, so a listener registered during a notification loop does not disturb the
	 * iteration.
	 */
	private final List<ArchitectView.ArchitectWorldLoadedListener> worldLoadedListeners = new CopyOnWriteArrayList<>();

	public ArchitectWebViewClient() {

		super();
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		// Leaving a page that has not finished loading drops its queued scripts.
		if (!pageLoadFinished) {
			this.pendingCacheClear = true;
			((ArchitectWebView) view).clearJSCache();
		}
		try {

			// special treatment for intent-links :-/
			if (url.startsWith("intent://")) {
				view.loadUrl(url.replace("intent://", "http://"));
				return true;
			}
			
			// if the url is pointing to a remote world
			// the architectview can handle that url, so just let it be opened inside the architectview as usual...
			if ( url.startsWith("http") ) {
				pageLoadFinished = false;

				((ArchitectWebView) view).loadArchitectFileFromUrl(url);

				return true;
			}
			
			// for anything else (ie. youtube-links, market-links, mailto-links, ...)
			// forward it to an external app

			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			final List<ResolveInfo> appList = view.getContext().getPackageManager()
					.queryIntentActivities(intent, 0);
			if (appList.isEmpty()) {
				pageLoadFinished = false;
				// When no app can open the link, returning false lets the WebView try it.
				return false;
			}

			// urls which open up the standard android
			// browser-app are loaded inside the view instead
			for (final ResolveInfo applInfo : appList) {
				// Links that would open this browser package are kept inside the view.
				if (applInfo.activityInfo.packageName.equals("com.android.browser")) {
					view.loadUrl(url);
					return true;
				}
			}

			try {
				view.getContext().startActivity(intent);
				return true;
			} catch (final Exception e) {
				;
			}
			
			// Reached only when startActivity threw; the WebView then handles the URL.
			pageLoadFinished = false;
			return false;
		} catch (final Exception e) {
			Log.e( ArchitectWebView.TAG, "Error during url loading, "+ e.getMessage() );
			return false;
		}
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
		// Both matched prefixes are answered with the script bundled in the app, so the page never
		// fetches it over the network.
		if ( url.startsWith("architect://architect.js") ) {
			return new WebResourceResponse( "text/javascript", "UTF-8", ( ArchitectUtil.openArchitectJs( view.getContext() )) );
		} else if ( url.startsWith("https://www.evvivo.com/libs/architect.js") ) {
			return new WebResourceResponse( "text/javascript", "UTF-8", ( ArchitectUtil.openArchitectJs( view.getContext() )) );
		}

		return super.shouldInterceptRequest( view, url );
	}

	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		lastLoadedUrl = url;
		pageLoadFinished = false;
		pageStarted = true;
		super.onPageStarted(view, url, favicon);
	}

	public String getLastLoadedUrl() {
		return lastLoadedUrl;
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {

		if (!pageLoadFinished || this.pendingCacheClear){
			pendingCacheClear = false;
		}

		super.onPageFinished(view, url);

		if ( !pendingCacheClear ) {
			pageLoadFinished = true;
			((ArchitectWebView) view).finishedLoading();
		}

		// Listeners hear of success only if no error came since the last reset and the finished
		// URL matches the last one started.
		if (!loadError && url.equals(lastLoadedUrl)) {
			for (final ArchitectView.ArchitectWorldLoadedListener listener : worldLoadedListeners) {
				listener.worldWasLoaded(url);
			}
		}
	}

	public boolean isLoadingFinished() {
		// Both flags are needed: setInitNewPage clears pageStarted, so a finished flag left over
		// from the previous page does not count.
		return pageLoadFinished && pageStarted;
	}

	public void setInitNewPage() {
		pageStarted = false;
	}

	public void registerPageLoadedHandler(final ArchitectView.ArchitectWorldLoadedListener listener) {

		if (!worldLoadedListeners.contains(listener)) {
			worldLoadedListeners.add(listener);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
		super.onReceivedError(webView, errorCode, description, failingUrl);
		// Keeps onPageFinished from reporting success until reset is called, and the empty data
		// replaces the failed page.
		loadError = true;
		webView.loadData("", "", "");
		for (final ArchitectView.ArchitectWorldLoadedListener listener : worldLoadedListeners) {
			listener.worldLoadFailed(errorCode, description, failingUrl);
		}
	}

	public void reset() {
		// Leaves pageStarted alone; ArchitectWebView clears it through setInitNewPage.
		this.pageLoadFinished = false;
		this.loadError = false;
	}
}
