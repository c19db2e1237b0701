/*
 * Declares the callbacks that CallbackHandler implements: sound and video control keyed by a URI
 * or a numeric id, HTML renderer lifecycle keyed by a long id, JavaScript calls into the page,
 * text rendering into a ByteBuffer, display scaling, memory and activity queries, calibration
 * events, and JSON forwarding.
 */
package com.evvivo.architect;

import java.nio.ByteBuffer;

interface IArchitectCallbackListener {

	void soundLoadUrlCallback(String url);

	void soundResumeCallback(int soundId);

	void soundPauseCallback(int soundId);

	int soundPlayLoopCallback(String uri, int loopcount);

	void soundDestroyCallback(String url);

	int soundInstantPlayLoopCallback(String uri, int loopcount);

	int soundPlayCallback(String uri);

	void soundStopCallback(int soundID);

	void createVideoTexture(long id, String url);

	void playVideoCallback(long id, int loop);

	void stopVideoCallback(long id);

	void resumeVideoCallback(long id);

	void pauseVideoCallback(long id);

	void destroyVideoCallback(long id);

	/**
	 * CallbackHandler computes this from the display's physical size in inches and the
	 * field-of-view scale ratios.
	 */
	float getGlobalSceneScalingFactor();

	boolean isActivityFinishing();

	long getUsedMainMemory();

	int createTextBitmapAsByteArray(String text, StyleOptionsFont style, ByteBuffer buffer);

	void callJavaScript(String text);

    void injectJavaScript(String javaScript);

    void startVideoPlayerCallback(String url);

	void openInBrowser(String url, boolean openInArchitect);

	int soundInstantPlayCallback(String uri);

	void updateHtmlRendererTransformation(long id, float[] rawMatrix);

	void setHtmlRendererViewportSize(long id, int width, int height);

	void setHtmlRendererHidden(long id);

	void callHtmlRendererSetBackgroundColor(long id, String color);

	void evaluateJsOnHtmlRenderer(long id, String js);

	void destroyHtmlRenderer(long id);

	/**
	 * Takes no base URL; CallbackHandler adds the view's last loaded URL before passing the call
	 * on.
	 */
	void createHtmlRendererWithHtml(long id, String htmlContent, int width, int height, String backgroundColor);

	void createHtmlRendererWithUri(long id, String url, int width, int height, String backgroundColor);

	void onCalibrationNeeded(boolean needsCalibration);

	void onCalibrationExit(boolean somethingUpdated);

    @com.evvivo.common.annotations.internal.UsedByNative
	void forwardJSONObject(String jsonAsString);
}
