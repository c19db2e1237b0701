/*
 * Implements the SDK callback interfaces by forwarding each request to a helper: sound to the
 * SoundManager, video to the VideoManager, HTML renderers to the HtmlRenderManager, calibration to
 * the CalibrationManager, and JavaScript and URLs to the ArchitectView. Events coming back from
 * those helpers go to a native peer through the handle made in the constructor. The helpers arrive
 * through setters after construction and are called without null checks, so each must be set
 * before its callbacks are used. Video events are dropped once the activity is finishing, a
 * low-memory flag makes later sound loads fail at once, and destroy releases the native peer.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

import com.evvivo.architect.abstraction.video.VideoEventListener;

/**
 * Class which handles all the communication with the architect SDK.
 */
class CallbackHandler implements IArchitectCallbackListener, VideoEventListener, StringCallback, ArchitectCallbacks {

	private static final String TAG = CallbackHandler.class.getSimpleName();

	/**
	 * Scale constants feed getGlobalSceneScalingFactor; the fields of view are angles in
	 * degrees used by updateScaleFactors.
	 */
	private static final float TABLET_SCALE = 2.03f;
	private static final float PHONE_SCALE = 3.55f;
	private static final float LONG_SIDE_FIELD_OF_VIEW = 56.3f;
	private static final float SHORT_SIDE_FIELD_OF_VIEW = 33.55f;

	/**
	 * Ratios computed by updateScaleFactors; both start at 1, which getGlobalSceneScalingFactor
	 * uses until updateScaleFactors has run.
	 */
	private float minScale = 1;
	private float maxScale = 1;
	private final Activity activity;
	private final ArchitectView architectView;

	private CalibrationManager calibrationListener;
	private VideoManager videoManager;
	private SoundManager soundManager;
	private HtmlRenderManager htmlRenderManager;
	/**
	 * Set by onLowMemory and never cleared in this class, so from then on every
	 * soundLoadUrlCallback reports an error instead of loading.
	 */
	private boolean lowMemory = false;

	/**
	 * Handle to the native peer returned by createNative; every native call passes it back so
	 * native code can find its own object, and destroy hands it to destroyNative.
	 */
	private long nativePtr;

	public CallbackHandler(final Activity activity, ArchitectView architectView) {
		this.activity = activity;
		this.architectView = architectView;
		// Created in the constructor so the handle exists before any event or
		// setNativeArchitectView can pass it on.
		this.nativePtr = this.createNative();
	}

	public void setSoundManager(final SoundManager soundManager) {
		this.soundManager = soundManager;
	}

	public void setVideoManager(final VideoManager videoManager) {
		this.videoManager = videoManager;
	}

	public void setCalibrationListener(final CalibrationManager calibrationListener) {
		this.calibrationListener = calibrationListener;
	}

	@Override
	public int createTextBitmapAsByteArray(String text, StyleOptionsFont optFont, ByteBuffer buffer) {
		return ArchitectUtil.renderTextToBuffer(text, optFont, buffer);
	}

	@Override
	public void callJavaScript(String javaScript) {
		architectView.callJavascript(javaScript);
	}

	@Override
	public void injectJavaScript(String javaScript) {
		architectView.injectJavaScript(javaScript);
	}

	@Override
	public void startVideoPlayerCallback(String url) {
		ArchitectUtil.startVideoActivity(this.activity, new com.evvivo.architect.impl.android.video.VideoSource(-1, url ), 1);
	}

	@Override
	public void openInBrowser(String url, final boolean openInArchitect) {
		architectView.openUrl(url, openInArchitect);
	}

	@Override
	public int soundInstantPlayCallback(String uri) {
		// Instant play has no path of its own; it plays exactly as soundPlayCallback does and
		// returns the same id.
		return soundPlayCallback(uri);
	}

	@Override
	public int soundInstantPlayLoopCallback(String uri, int loopcount) {
		return soundPlayLoopCallback(uri, loopcount);
	}

	@Override
	public void soundLoadUrlCallback(String url) {
		// Both a failed load and the low-memory refusal are reported back through onSoundError
		// with id -1 rather than thrown, so native code receives the two failures in the same way.
		if ( !this.lowMemory ) {
			try {
				soundManager.load(url);
			} catch (final Exception e) {
				onSoundError(url, -1, "CACHING ERROR " + e.getMessage());
				Log.e("Evvivo SDK", "SoundCachingError occurred, " + e.getMessage());
			}
		} else {
			this.onSoundError(url, -1, "LOW MEMORY ERROR ");
		}
	}

	@Override
	public int soundPlayCallback(String uri) {
		return soundManager.play(uri);
	}

	@Override
	public void soundStopCallback(int soundID) {
		soundManager.stop(soundID);
	}

	@Override
	public void soundResumeCallback(int soundId) {
		soundManager.resume(soundId);
	}

	@Override
	public void soundPauseCallback(int soundId) {
		soundManager.pause(soundId);
	}

	@Override
	public int soundPlayLoopCallback(String uri, int loopcount) {
		return soundManager.playLoop(uri, loopcount);
	}

	@Override
	public void soundDestroyCallback(String url) {
		soundManager.destroy(url);
	}

	@Override
	public boolean isActivityFinishing() {
		return this.architectView.isActivityFinishing();
	}

	@Override
	public long getUsedMainMemory() {
		// Bytes currently allocated on the native heap, not on the Java heap.
		return android.os.Debug.getNativeHeapAllocatedSize();
	}

	@Override
	public float getGlobalSceneScalingFactor() {
		// Width is divided by xdpi and height by ydpi, so each value is a physical size in inches.
		final DisplayMetrics metrics = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final float widthInches = (metrics.widthPixels / metrics.xdpi);
		final float heightInches = (metrics.heightPixels / metrics.ydpi);
		final float maxInches = Math.max(widthInches, heightInches);
		final float minInches = Math.min(widthInches, heightInches);
		// Each branch takes the smaller of one stored scale and the other scale adjusted by the
		// screen's aspect ratio.
		if (ArchitectUtil.isDisplayRotated(this.activity)) {
			final float maxPossibleScale = this.maxScale * minInches / maxInches;
			// Example: minInches 3, maxInches 5, minScale 1, maxScale 1 gives maxPossibleScale 0.6, so
			// the result is 2.03 / (3 * 0.6) ≈ 1.13.
			return TABLET_SCALE / (minInches * Math.min(this.minScale, maxPossibleScale));
		} else {
			// Example: maxInches 5, minInches 3 and both scales 1 give maxPossibleScale about
			// 1.67, so Math.min picks 1 and the result is 3.55 / 5 = 0.71.
			final float maxPossibleScale = this.minScale * maxInches / minInches;
			return PHONE_SCALE / (maxInches * Math.min(this.maxScale, maxPossibleScale));
		}
	}

	@Override
	public void createVideoTexture(long id, String url) {
		this.videoManager.createTexture(id, url);
	}

	@Override
	public void playVideoCallback(long id, int loop) {
		this.videoManager.play(id, loop);
	}

	@Override
	public void stopVideoCallback(long id) {
		this.videoManager.stop(id);
	}

	@Override
	public void resumeVideoCallback(long id) {
		this.videoManager.resume(id);
	}

	@Override
	public void pauseVideoCallback(long id) {
		this.videoManager.pause(id);
	}

	@Override
	public void destroyVideoCallback(long id) {
		this.videoManager.destroy(id);
	}

	@Override
	public void onSoundFinishedLoading(String url) {
		// Sound events go straight to native code, without the activity-finishing check that the
		// video events use.
		this.nativeOnSoundFinishedLoading(this.nativePtr, url);
	}

	@Override
	public void onSoundFinishedPlaying(String uri, int id, int slot) {
		// The slot argument is ignored; the native side is only told that playback finished.
		this.nativeOnSoundFinishedPlaying(this.nativePtr, uri, id);
	}

	/**
	 * Intentionally a no-op; playback starts are not forwarded to native.
	 */
	@Override
	public void onSoundPlaybackStarted(String uri, int id, int repeats) {}

	@Override
	public void onSoundError(String uri, int id, String message) {
		this.nativeOnSoundError(this.nativePtr, uri, id, message);
	}

	@Override
	public void onVideoError(long id, String error) {
		// Once the activity is finishing, video events are dropped so that native code is not
		// called during teardown.
		if ( !this.architectView.isActivityFinishing() ) {
			this.nativeVideoError(this.nativePtr, id, error);
		}
	}

	@Override
	public void onVideoLoaded(long id) {
		if ( !this.architectView.isActivityFinishing() ) {
			this.nativeVideoLoaded(this.nativePtr, id);
		}
	}

	@Override
	public void onVideoFinishedPlaying(long id) {
		if ( !this.architectView.isActivityFinishing() ) {
			this.nativeVideoFinishedPlaying(this.nativePtr, id);
		}
	}

	@Override
	public void onVideoPlaybackStarted(long id, int repeats) {
		if ( !this.architectView.isActivityFinishing() ) {
			// The repeats are not passed on.
			this.nativeVideoPlaybackStarted(this.nativePtr, id);
		}
	}

	@Override
	public void onVideoTransformChanged(long id, int textureId, float aspectRatio, float[] matrix) {
		if ( !this.architectView.isActivityFinishing() ) {
			// The new texture id, aspect ratio and matrix are passed on to native code unchanged.
			this.nativeUpdateVideoTextureId(this.nativePtr, id, textureId, aspectRatio, matrix);
		}
	}

	@Override
	public void onValue(String value) {
		// Each reported value is handed to native code as a string for a calibration check.
		this.nativeCheckForCalibration(this.nativePtr, value);
	}

	@Override
	public void onCalibrationExit(boolean somethingUpdated) {
		// Requires setCalibrationListener to have been called first, since there is no null check.
		this.calibrationListener.finishCalibration(somethingUpdated);
	}

	@Override
	public void onCalibrationNeeded(boolean needsCalibration) {
		this.calibrationListener.startCalibration(needsCalibration);
	}

	public void setNativeArchitectView(final long ptr) {
		// Passes both native handles down so the peer can reach the native view.
		this.nativeSetNativeArchitectView(this.nativePtr, ptr);
	}

	public void onLowMemory() {
		this.lowMemory = true;
	}

	public void setHtmlRenderManager(final HtmlRenderManager manager) {
		this.htmlRenderManager = manager;
	}

	@Override
	public void createHtmlRendererWithUri(final long renderId, String url, int renderWidth, int renderHeight, String backgroundColor) {
		this.htmlRenderManager.createRendererWithUri(renderId, url, renderWidth, renderHeight, backgroundColor);
	}

	@Override
	public void createHtmlRendererWithHtml(final long renderId, String content, int renderWidth, int renderHeight, String backgroundColor) {
		// Unlike the URI variant, this also passes the view's last loaded URL, which the manager
		// uses to resolve relative links.
		this.htmlRenderManager.createRendererWithHtml(renderId, content, renderWidth, renderHeight, backgroundColor, this.architectView.getLastLoadedUrl());
	}

	@Override
	public void destroyHtmlRenderer(final long renderId) {
		this.htmlRenderManager.destroyRenderer(renderId);
	}

	@Override
	public void evaluateJsOnHtmlRenderer(final long renderId, String js) {
		this.htmlRenderManager.evaluateJs(renderId, js);
	}

	@Override
	public void callHtmlRendererSetBackgroundColor(final long renderId, String color) {
		this.htmlRenderManager.setBackgroundColor(renderId, color);
	}

	@Override
	public void setHtmlRendererHidden(final long renderId) {
		this.htmlRenderManager.setHidden(renderId);
	}

	@Override
	public void updateHtmlRendererTransformation(final long renderId, float[] rawMatrix) {
		this.htmlRenderManager.updateTransformation(renderId, rawMatrix);
	}

	@Override
	public void setHtmlRendererViewportSize(final long renderId, int width, int height) {
		this.htmlRenderManager.setViewportSize(renderId, width, height);
	}

	public void updateScaleFactors(final float width, final float height) {
		// Each ratio divides the tangent of half the reported angle by the tangent of half the
		// reference angle; width 56.3 and height 33.55 give minScale 1 and maxScale 1, and a wider
		// reported angle gives a value above 1.
		this.minScale = (float) (Math.tan(Math.min(width, height) * Math.PI / 360) / Math.tan(SHORT_SIDE_FIELD_OF_VIEW * Math.PI / 360));
		this.maxScale = (float) (Math.tan(Math.max(width, height) * Math.PI / 360) / Math.tan(LONG_SIDE_FIELD_OF_VIEW * Math.PI / 360));
	}

	@Override
	public void forwardJSONObject(String jsonAsString) {
		try {
			final JSONObject jsonObject = new JSONObject(jsonAsString);
			// An empty listener set only logs a warning; the loop below then runs zero times, so
			// the parsed object is dropped.
			if ( this.architectView.getArchitectJavaScriptInterfaceListenerSet().isEmpty() ) {
				Log.w(TAG, "forwardJSONObject: There are no ArchitectJavaScriptInterfaceListener set.\n" +
						"Use architectView.addArchitectJavaScriptInterfaceListener to receive the data.");
			}
			for (ArchitectJavaScriptInterfaceListener listener : architectView.getArchitectJavaScriptInterfaceListenerSet() ) {
				listener.onJSONObjectReceived(jsonObject);
			}
		} catch (JSONException e) {
			// Malformed JSON is logged, and no listener is called.
			Log.e(TAG, "forwardJSONObject: ", e);
		}
	}

	public void destroy() {
		// Releases the native peer; callbacks that forward to native code must not run after this.
		this.destroyNative(this.nativePtr);
	}

	private native long createNative();

	private native void destroyNative(long nativePtr);

	private native void nativeOnSoundFinishedLoading(long nativePtr, String uri);

	private native void nativeOnSoundFinishedPlaying(long nativePtr, String uri, int id);

	private native void nativeOnSoundError(long nativePtr, String soundID, int id, String error);

	private native void nativeVideoError(long nativePtr, long id, String error);

	private native void nativeVideoLoaded(long nativePtr, long id);

	private native void nativeVideoFinishedPlaying(long nativePtr, long id);

	private native void nativeVideoPlaybackStarted(long nativePtr, long id);

	private native void nativeUpdateVideoTextureId(long nativePtr, long id, int textureId, float aspectRatio, float[] matrix);

	private native void nativeCheckForCalibration(long nativePtr, String value);

	private native void nativeIsSupportedCallback(long nativePtr, int supported);

	private native void nativeSetNativeArchitectView(long nativePtr, long ptr);
}
