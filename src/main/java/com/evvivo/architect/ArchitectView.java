/*
 * Stacks a GLSurfaceView, drawn through a RenderingManager, under the web view that runs the
 * world's HTML and JavaScript. onCreate builds each manager and JavaScript interface and joins
 * them through the CallbackHandler. It then creates the native peer and gives its handle to the
 * parts that call into it. The other public methods read fields that onCreate sets, so onCreate
 * must come first. The lifecycle methods forward to the same parts, and loadedUrl keeps the world
 * that onCalibrationFinished reopens.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.evvivo.architect.impl.android.video.VideoSourceFactory;
import com.evvivo.architect.rendering.internal.RenderingManager;
import com.evvivo.architectandlib.BuildConfig;
import com.evvivo.common.annotations.internal.PublicApi;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The view that shows an architect world: the engine's GL view under the world's web view. onCreate
 * creates and joins the parts and the engine peer.
 */
@PublicApi
public class ArchitectView extends FrameLayout {

	private static final String TAG = ArchitectView.class.getSimpleName();

	/**
	 * Set to true only once loadLibrary returns; if loading throws, the class fails to initialise
	 * and no view can be made.
	 */
	static boolean nativeLibraryLoaded = false;

	static {
		System.loadLibrary("architect");
		nativeLibraryLoaded = true;
	}

	/**
	 * Told when a world has finished loading or failed to load.
	 */
	@PublicApi
	public interface ArchitectWorldLoadedListener {

		void worldWasLoaded(String url);

		void worldLoadFailed(int errorCode, String description, String failingUrl);
	}

	/**
	 * Receives the bitmap that captureScreen asked for.
	 */
	@PublicApi
	public interface CaptureScreenCallback {

		void onScreenCaptured(Bitmap screenCapture);
	}

	/** the world given to load, "" until one is loaded */
	String loadedUrl = "";

	/**
	 * Adding the same listener twice keeps one entry, and iteration walks a snapshot, so adding
	 * while another thread dispatches does not throw.
	 */
	private final Set<ArchitectJavaScriptInterfaceListener> javaScriptInterfaceListeners = new CopyOnWriteArraySet<ArchitectJavaScriptInterfaceListener>();

	/**
	 * Handle returned by createNative; it is zero until onCreate runs and is then passed unchanged
	 * to the four parts handed it there.
	 */
	private long nativePtr;
	ArchitectWebView webView;
	CallbackHandler callbackHandler;
	SoundManager soundManager;
	private VideoManager videoManager;
	CalibrationManager calibrationManager;
	private HtmlRenderManager htmlRenderManager;
	private DebugInterface debugInterface;
	private BenchmarkInterface benchmarkInterface;
	private HtmlDrawableInterface htmlDrawableInterface;
	private PlatformBridge platformBridge;
	private GameplayInterface gameplayInterface;
	private ScreenCapturer screenCapturer;
	RenderingManager renderingManager;
	private GLSurfaceView glSurfaceView;

	/**
	 * The constructors only set up the FrameLayout; nothing else is usable until onCreate.
	 */
	@PublicApi
	public ArchitectView(final Context context) {
		super(context);
	}

	@PublicApi
	public ArchitectView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Creates the parts and the engine peer, and joins them. The context must be an Activity.
	 */
	@PublicApi
	public void onCreate(final ArchitectStartupConfiguration config) {
		// Throws ClassCastException when the view was built with a context that is not an
		// Activity, such as a themed wrapper.
		final Activity activity = (Activity) getContext();
		final String cacheDir = activity.getCacheDir().getAbsolutePath();

		// The web view comes first because the HTML drawable interface and the platform bridge are
		// built with it.
		this.webView = new ArchitectWebView(activity, this, cacheDir);
		this.callbackHandler = new CallbackHandler(activity, this);
		this.soundManager = new SoundManager(activity, this.callbackHandler, cacheDir);
		this.videoManager = new VideoManager(activity, new VideoSourceFactory(), this.callbackHandler);
		this.calibrationManager = new CalibrationManager(activity, this, this.callbackHandler);
		// The managers take the handler in their constructors, so the handler learns of them
		// through setters afterwards.
		this.callbackHandler.setSoundManager(this.soundManager);
		this.callbackHandler.setVideoManager(this.videoManager);
		this.callbackHandler.setCalibrationListener(this.calibrationManager);

		this.debugInterface = new DebugInterface(activity);
		this.benchmarkInterface = new BenchmarkInterface(activity);
		this.htmlDrawableInterface = new HtmlDrawableInterface(activity, this.webView);
		this.platformBridge = new PlatformBridge(activity, this.webView);
		// WebView exposes such interfaces only to pages loaded after they are added, so this must
		// run before any load.
		for (final ArchitectInterface jsInterface : new ArchitectInterface[] { this.debugInterface, this.benchmarkInterface, this.htmlDrawableInterface, this.platformBridge }) {
			this.webView.addJavascriptInterface(jsInterface, jsInterface.getInterfaceName());
		}
		this.htmlRenderManager = new HtmlRenderManager(activity, this, this.htmlDrawableInterface);
		this.callbackHandler.setHtmlRenderManager(this.htmlRenderManager);

		this.gameplayInterface = new GameplayInterface();
		this.screenCapturer = new ScreenCapturer(this);
		this.renderingManager = new RenderingManager();
		// Both receive each render callback that the rendering manager gets on the GL thread.
		this.renderingManager.addRenderable(this.videoManager);
		this.renderingManager.addRenderable(this.screenCapturer);
		this.glSurfaceView = new GLSurfaceView(activity);
		// GLSurfaceView requires the client version to be set before setRenderer, which also
		// starts the render thread.
		this.glSurfaceView.setEGLContextClientVersion(2);
		this.glSurfaceView.setRenderer(this.renderingManager.provideRenderExtension());

		// An origin that the configuration rejects is replaced by its default origin.
		final String origin = config.isValidOrigin() ? config.getOrigin() : config.getDefaultOrigin();
		// The native peer is created only once every part exists, and its handle is then given to
		// the four parts below.
		this.nativePtr = this.createNative(config.getLicenseKey(), origin, config.getFeatures());
		this.callbackHandler.setNativeArchitectView(this.nativePtr);
		this.htmlDrawableInterface.connectNative(this.nativePtr);
		this.platformBridge.connectNative(this.nativePtr);
		this.gameplayInterface.setNativeArchitectSdk(this.nativePtr);

		// Later children of a FrameLayout draw on top, so the web view's page covers the GL
		// rendering beneath it.
		this.addView(this.glSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.addView(this.webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Loads a world: an http(s) URL, or else a path within the assets folder.
	 */
	@PublicApi
	public void load(final String url) throws IOException {
		// During calibration the calibration world loads without replacing loadedUrl, so
		// onCalibrationFinished reopens the world from before.
		if (!this.calibrationManager.isCalibrationActive()) {
			this.loadedUrl = url;
		}
		if (url != null && url.startsWith("http")) {
			this.webView.loadArchitectFileFromUrl(url);
		} else {
			this.webView.loadArchitectFileFromAssets(url);
		}
	}

	@PublicApi
	public void callJavascript(final String js) {
		this.webView.callJavaScript(js);
	}

	void injectJavaScript(final String js) {
		this.webView.injectJavascript(js);
	}

	@PublicApi
	public void registerWorldLoadedListener(final ArchitectWorldLoadedListener listener) {
		this.webView.registerWorldLoadedHandler(listener);
	}

	@PublicApi
	public void addArchitectJavaScriptInterfaceListener(final ArchitectJavaScriptInterfaceListener listener) {
		this.javaScriptInterfaceListeners.add(listener);
	}

	/**
	 * The live set, not a copy, so listeners added later show up to callers that hold it.
	 */
	Set<ArchitectJavaScriptInterfaceListener> getArchitectJavaScriptInterfaceListenerSet() {
		return this.javaScriptInterfaceListeners;
	}

	/**
	 * Hands the callback a bitmap of this view with the next frame.
	 */
	@PublicApi
	public void captureScreen(final CaptureScreenCallback callback) {
		this.screenCapturer.requestCapture(callback);
	}

	@PublicApi
	public void setCullingDistance(final float distance) {
		this.gameplayInterface.setCullingDistance(distance);
	}

	@PublicApi
	public float getCullingDistance() {
		return this.gameplayInterface.getCullingDistance();
	}

	@PublicApi
	public String getArchitectVersion() {
		return BuildConfig.VERSION_NAME;
	}

	/**
	 * Opens the URL in this view as a world, or else in BrowserActivity.
	 */
	void openUrl(final String url, final boolean openInArchitect) {
		if (openInArchitect) {
			// A failing load is logged and not rethrown, so onCalibrationFinished and other
			// callers need no handler.
			try {
				this.load(url);
			} catch (final IOException e) {
				Log.e(TAG, "Cannot load " + url + ": " + e.getMessage());
			}
		} else {
			// The context is the Activity cast in onCreate, so starting the activity needs no
			// new-task flag.
			final Intent intent = new Intent(getContext(), BrowserActivity.class);
			intent.putExtra("URL", url);
			getContext().startActivity(intent);
		}
	}

	boolean isActivityFinishing() {
		return this.webView.isActivityFinishing();
	}

	String getLastLoadedUrl() {
		return this.webView.getLastLoadedUrl();
	}

	/**
	 * The scene videos of the world before are released when a new one loads.
	 */
	void resetWorld() {
		this.videoManager.releaseAll();
	}

	/**
	 * JavaScript queued for the world before is not run in the new one.
	 */
	void onWorldLoadStarted() {
		this.webView.clearJSCache();
	}

	void onWorldLoadFinished() {
		this.calibrationManager.setFilePath(null);
	}

	/**
	 * Brings back the world that was loaded before the calibration.
	 */
	void onCalibrationFinished() {
		this.openUrl(this.loadedUrl, true);
	}

	@PublicApi
	public void onResume() {
		// Resume and pause touch the parts in the same order: web view, sound, video, then the GL
		// view and its render thread.
		this.webView.onResume();
		this.soundManager.resume();
		this.videoManager.resume();
		this.glSurfaceView.onResume();
	}

	@PublicApi
	public void onPause() {
		this.webView.onPause();
		this.soundManager.pause();
		this.videoManager.pause();
		this.glSurfaceView.onPause();
	}

	@PublicApi
	public void onDestroy() {
		// The native peer is destroyed last, after each part that was handed its handle.
		this.webView.onDestroy();
		this.soundManager.destroy();
		this.videoManager.destroy();
		this.htmlDrawableInterface.onDestroy();
		this.platformBridge.destroy();
		this.gameplayInterface.destroy();
		this.callbackHandler.destroy();
		this.destroyNative(this.nativePtr);
	}

	@PublicApi
	public void onLowMemory() {
		this.callbackHandler.onLowMemory();
	}

	/**
	 * Takes the licence key, origin and features value from the configuration and returns the
	 * handle kept in nativePtr.
	 */
	private native long createNative(String licenseKey, String origin, int features);

	private native void destroyNative(long nativePtr);
}
