/*
 * Shows a world page in a WebView whose context must be an Activity, and keeps the owning
 * ArchitectView told when a load starts and ends. Each load from assets or a URL first gets a
 * fresh cache directory, resets the world and marks a load as pending; ArchitectWebViewClient
 * later calls finishedLoading from onPageFinished. Scripts sent while a page is loading wait in
 * jsModificationQueue and are replayed by finishedLoading. After that, each script goes to a
 * single-thread executor that waits for scrolling to stop and then runs it on the UI thread
 * through loadUrl, so scripts keep their submission order.
 */
package com.evvivo.architect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evvivo.tools.compatibility.ReflectionCompat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

class ArchitectWebView extends WebView {

	public static final String TAG = "ArchitectWebView";
	public static final String TAG_LOG = "ARCHITECT.LOG";

	private final ArchitectView architectView;
	/**
	 * Set from the context in setupWebView; executeJavaScript and isActivityFinishing treat null
	 * as gone.
	 */
	Activity ownerActivity;

	/**
	 * Per-load directory under tempDir, named by the MD5 hex of the world's URI; replaced on each
	 * load and deleted on destroy.
	 */
	private File cacheDir;
	private String tempDir;

	private ArchitectWebViewClient webViewClient;
	/**
	 * Guarded by lock; set by startLoading and consumed by finishedLoading, so onWorldLoadFinished
	 * fires once per started load.
	 */
	private boolean loadPending;

	/**
	 * Set by onPause; isActivityFinishing needs it to be true.
	 */
	private boolean paused;
	/**
	 * Holds, in arrival order, scripts that came in before loading finished, each with its call or
	 * inject mode.
	 */
	private final AbstractQueue<Pair<JS_MODIFICATION_TYPE, String>> jsModificationQueue = new LinkedBlockingQueue<>();
	/**
	 * One thread, so script tasks run strictly in the order they were submitted.
	 */
	final ExecutorService jsExecutor = Executors.newSingleThreadExecutor();
	private final List<Runnable> pendingRunnables = new ArrayList<>();
	private final Object lock = new Object();

	/**
	 * Starting at -1 makes the elapsed time in isScrolling huge, so nothing waits before the first
	 * scroll.
	 */
	private long lastScrollTime = -1;
	private static final long SCROLL_IDLE_MILLIS = 100;

	static final String ASSET_PATH_PREFIX = "file:///android_asset/";
	static final String MIME_TYPE_HTML = "text/html";
	static final String ENCODING = "utf-8";

	public ArchitectWebView(Context context, AttributeSet attr) {
		super(context, attr);
		// Inflating from XML always fails; only the three-argument constructor gives a working
		// view.
		throw new InvalidParameterException("View can solely be added in-code");
	}

	public ArchitectWebView(Context context, AttributeSet attr, int styleAttr) {
		super(context, attr, styleAttr);
		throw new InvalidParameterException("View can solely be added in-code");
	}

	/**
	 * The context must be an Activity, or setupWebView throws IllegalStateException.
	 */
	public ArchitectWebView(Context context, ArchitectView architectView, String tempDir) {
		super(context);

		this.architectView = architectView;
		this.tempDir = tempDir;

		setupWebView();
	}

	public void onDestroy() {
		synchronized (pendingRunnables) {
			pendingRunnables.clear();
		}
		// JavaScript already handed on still runs; later calls are dropped, and the thread ends
		synchronized (this) {
			// Synchronized on this, like executeJavaScript, so no task is submitted between its
			// isShutdown check and shutdown, which would be rejected.
			jsExecutor.shutdown();
		}
		clearCacheDir();
		super.destroy();
	}

	public void onPause() {
		super.onPause();

		paused = true;

		// Bridges are removed and JavaScript is turned off only when the Activity is really going
		// away, not on a plain pause.
		if (isActivityFinishing()) {
			removeJSInterfaces();
		}

	}

	public void onResume() {
		super.onResume();

		runPendingRunnables();
	}

	/**
	 * Runs each runnable on the caller's thread while holding the list's monitor, then empties the
	 * list.
	 */
	private void runPendingRunnables() {
		synchronized (pendingRunnables) {
			for (final Runnable r : pendingRunnables) {
				r.run();
			}
			pendingRunnables.clear();
		}
	}

	private void disableUniversalFileAccess(final WebSettings settings) {
		// looked up via reflection as the method is not available on every platform version; it keeps
		// the scripts of file pages from other origins
		try {
			final Method m = settings.getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
			if (m != null) {
				m.invoke(getSettings(), false);
			}
		} catch (final Exception e) {
			Log.e("Evvivo SDK",
					"setAllowUniversalAccessFromFileURLs - exception: " + e.getMessage());
		}
	}

	@SuppressLint("JavascriptInterface")
	public void removeJSInterfaces() {
		// These four names are every bridge this method detaches; JavaScript is then turned off as
		// well, and enableJavascript does not add the bridges back.
		removeJavascriptInterface("benchmarkInterface");
		removeJavascriptInterface("debugInterface");
		removeJavascriptInterface("htmlDrawableInterface");
		removeJavascriptInterface("PlatformBridge");

		final WebSettings s = getSettings();
		s.setJavaScriptEnabled(false);
	}

	private void setupWebView() {

		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		paused = false;

		

		// The Activity is needed later for runOnUiThread and isFinishing.
		if (!(getContext() instanceof Activity)) {
			throw new IllegalStateException(
					"Owner ( getContext() ) of ArchitectWebView must be an Activity");
		}

		ownerActivity = (Activity) getContext();

		configureSettings();

		// make 3rd party browser handle 'download' feature
		setDownloadListener(new DownloadListener()
		{

			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
					final String mimetype, final long contentLength)
			{
				// The download URL goes to whatever app handles ACTION_VIEW; if none does,
				// startActivity throws and only a warning is logged.
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				try
				{
					getContext().startActivity(i);
				} catch (final Exception e)
				{
					Log.w(ArchitectWebView.TAG, "Invalid download, can't start");
				}
			}

		});

		webViewClient = new ArchitectWebViewClient();

		this.setWebViewClient(webViewClient);
		this.setWebChromeClient( new WebChromeClient() );

		// make sure the background is transparent
		this.setBackgroundColor( Integer.valueOf("00FFFFFF", 16) ); // r_FF, g_FF, b_FF, alpha_00 => 00FFFFFF
	}

	public void enableJavascript() {
		getSettings().setJavaScriptEnabled(true);
	}

	@SuppressWarnings("deprecation")
	private void configureSettings() {
		final WebSettings settings = getSettings();

		setInitialScale(1);

		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		disableUniversalFileAccess(settings);

		settings.setSavePassword(false);

		// Called reflectively because the setter is missing on older platform versions; false lets
		// media play without a user tap.
		ReflectionCompat.invokeIfAvailable(	settings, "setMediaPlaybackRequiresUserGesture",
				Boolean.FALSE);

		settings.setPluginState(WebSettings.PluginState.ON);

		// put together a correct UA-string
		// locale-string with hyphen: locale.toString().replace("_", "-")

		String ua = "en-gb";

		try {
			// For example en_US becomes "en-us"; if the lookup throws, "en-gb" is kept.
			ua = getResources().getConfiguration().locale.toString().replace("_", "-").toLowerCase(Locale.getDefault());
		} catch(final Exception e) { ; }

		settings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.4; " + ua + " ManylandWebView) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");

		settings.setSaveFormData(true);
		settings.setJavaScriptEnabled(true);

		settings.setSupportZoom(true);

		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);

		// World files are fetched fresh on each load rather than served from the HTTP cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	public void loadArchitectFileFromAssets(final String assetFileName) throws IOException {
		if (assetFileName == null) {
			throw new IOException("Asset's file name is null");
		}

		// Order matters: the cache directory is reset before resetArchitectView and startLoading
		// announce the new load.
		prepareCacheDir(assetFileName);

		resetArchitectView();
		startLoading();

		final String html = ArchitectUtil.readAssetText(assetFileName, getContext());

		// An empty result means the asset was missing or unreadable; the error goes to the client,
		// which tells the listeners, and the load stops here.
		if (html.isEmpty()) {
			webViewClient.onReceivedError(this, -13, "File was not found or file was unreadable.", ASSET_PATH_PREFIX + assetFileName);
			return;
		}

		// Clears pageStarted so isLoadingFinished stays false until this page's onPageStarted
		// arrives.
		webViewClient.setInitNewPage();

		final int slash = Math.max(assetFileName.lastIndexOf('/'), assetFileName.lastIndexOf('\\'));
		final String base = ( slash > 0 ? ASSET_PATH_PREFIX + assetFileName.substring(0, slash + 1) : ASSET_PATH_PREFIX );
		loadDataWithBaseURL( base, html, MIME_TYPE_HTML, ENCODING, null );
	}

	public void loadArchitectFileFromUrl(final String url) throws IOException {
		if (url == null) {
			// A null URL is ignored silently, whereas a null asset name throws.
			return;
		}

		prepareCacheDir(url);

		resetArchitectView();
		startLoading();

		webViewClient.setInitNewPage();

		// Sends the architect version as an extra request header, built by getExtraHeaders.
		loadUrl(url, getExtraHeaders());
	}

	/**
	 * Deletes the previous load's directory, then any leftover with the new name, so the new
	 * directory starts empty; mkdir makes only the last level, so tempDir must already exist.
	 */
	private void prepareCacheDir(final String uri) {
		if (uri == null || getContext() == null) {
			return;
		}

		final String hashedWorldURL = FileUtil.md5Hex(uri);

		final File cacheDir = new File(tempDir, hashedWorldURL);

		if (this.cacheDir != null && this.cacheDir.exists()) {
			FileUtil.deleteRecursively(this.cacheDir);
		}

		this.cacheDir = cacheDir;

		if (this.cacheDir.exists()) {
			FileUtil.deleteRecursively(this.cacheDir);
		}

		this.cacheDir.mkdir();
	}

	void clearCacheDir() {
		if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
			FileUtil.deleteRecursively(cacheDir);
		}
	}

	private Map<String, String> getExtraHeaders() {
		final Map<String, String> extra = new HashMap<>();

		extra.put("architect-version", architectView.getArchitectVersion());

		return extra;
	}

	void resetArchitectView() {
		architectView.resetWorld();
	}

	public boolean isLoadingFinished() {
		return webViewClient.isLoadingFinished();
	}

	enum JS_MODIFICATION_TYPE {
		CALL, INJECT
	}

	public void callJavaScript(final String javaScript) {
		// CALL wraps the script in setTimeout(...,0) so it runs after the page's current
		// JavaScript task; INJECT runs it at once.
		executeJavaScript(javaScript, JS_MODIFICATION_TYPE.CALL);
	}

	public void injectJavascript(final String js) {
		executeJavaScript(js, JS_MODIFICATION_TYPE.INJECT);
	}

	private synchronized void executeJavaScript(
			final String javaScript,
			final JS_MODIFICATION_TYPE type) {
		// Scripts are dropped with no owner Activity or after onDestroy has shut the executor.
		if(this.ownerActivity == null || jsExecutor.isShutdown()){
			return;
		}
		if (!isLoadingFinished()) {
			// While a page is loading, scripts are parked instead and replayed by finishedLoading.
			cacheJSModification(new Pair<JS_MODIFICATION_TYPE, String>(type,
					javaScript));
			return;
		}

		// has executor to ensure sequential execution
		final Runnable task = new Runnable() {

			@Override
			public void run() {

				// wait until scrolling has stopped
				while (isScrolling()) {
					try {
						Thread.sleep(SCROLL_IDLE_MILLIS);
					} catch (final InterruptedException e) {
						Log.e("Javascript executor", "Unexpected Error : "
								+ e.getMessage());
					}
				}
				Runnable action = new Runnable() {
					@Override
					public void run() {
						try {
							// Checked again on the UI thread because the Activity may have
							// finished while the task waited.
							if (ownerActivity == null || ownerActivity.isFinishing()) {
								return;
							}
							if (type == JS_MODIFICATION_TYPE.CALL) {
								loadUrl("javascript:setTimeout(function(){" + javaScript + "},0)");
							} else if (type == JS_MODIFICATION_TYPE.INJECT) {
								loadUrl("javascript:" + javaScript);
							}
						} catch (final Exception e) {
							Log.e(ArchitectWebView.TAG, "Unexpected Error : " + e.getMessage() );
						}
					}
				};

				ownerActivity.runOnUiThread(action);
			}
		};

		jsExecutor.execute(task);
	}

	boolean isScrolling() {
		final long elapsedTime = System.currentTimeMillis() - lastScrollTime;
		return elapsedTime <= SCROLL_IDLE_MILLIS;
	}

	@Override
	protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {

		super.onScrollChanged(l, t, oldl, oldt);
		lastScrollTime = System.currentTimeMillis();
	}

	public void cacheJSModification(final Pair<JS_MODIFICATION_TYPE, String> pair) {
		jsModificationQueue.offer(pair);
	}

	/**
	 * Must run only once isLoadingFinished is true, as the client ensures, so the drained scripts
	 * go to the executor rather than back into the queue. Reading and clearing loadPending under
	 * lock lets only the first call after startLoading notify the ArchitectView.
	 */
	public void finishedLoading() {
		boolean execLoadFinish;
		synchronized (lock) {
			execLoadFinish = loadPending;
			loadPending = false;
		}
		if (execLoadFinish){
			architectView.onWorldLoadFinished();
		}

		Pair<JS_MODIFICATION_TYPE, String> pair;
		do {
			pair = jsModificationQueue.poll();
			if (pair == null){
				break;
			}
			if (pair.first == JS_MODIFICATION_TYPE.CALL){
				callJavaScript(pair.second);
			} else if (pair.first == JS_MODIFICATION_TYPE.INJECT){
				injectJavascript(pair.second);
			}
		} while (pair != null);
	}

	/**
	 * Called by the client when navigation begins before the current page finished, so the old
	 * page's queued scripts never reach the new one.
	 */
	public void clearJSCache(){
		synchronized (jsModificationQueue) {
			jsModificationQueue.clear();
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event){
		// Scrolling down one pixel and straight back leaves the position unchanged, but it
		// triggers onScrollChanged, so queued scripts wait about 100 ms after each touch-down.
		if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			final int scrollY = getScrollY();
			scrollTo(getScrollX(), getScrollY() + 1);
			scrollTo(getScrollX(), scrollY);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * True only after onPause, and only when the owner is null or finishing.
	 */
	public boolean isActivityFinishing() {
		return this.paused
				&& (this.ownerActivity == null || this.ownerActivity.isFinishing());
	}

	/**
	 * Resets the client's finished and error flags before the ArchitectView is told a world load
	 * has started.
	 */
	public void startLoading() {
		synchronized (lock) {
			loadPending = true;
		}
		webViewClient.reset();
		architectView.onWorldLoadStarted();
	}

	public void registerWorldLoadedHandler(final ArchitectView.ArchitectWorldLoadedListener listener) {
		// Does nothing when the client is absent; the client itself ignores duplicate listeners.
		if(this.webViewClient != null){
			this.webViewClient.registerPageLoadedHandler(listener);
		}
	}

	public String getLastLoadedUrl(){
		return this.webViewClient.getLastLoadedUrl();
	}
}
