package com.evvivo.architect;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.evvivo.common.rendering.internal.RenderExtension;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

class ScreenCapturer implements RenderExtension {

	private final ArchitectView view;
	private boolean captureRequested;
	private ArchitectView.CaptureScreenCallback captureCallback;

	ScreenCapturer(final ArchitectView view) {
		this.view = view;
	}

	@Override
	public void onSurfaceCreated() {
		/* no - op */
	}

	@Override
	public void onDrawFrame() {
		// Runs on the GL thread after each frame. A request is kept until the view has a non-zero
		// size.
		if (captureRequested && captureCallback != null && view.getWidth() > 0 && view.getHeight() > 0) {
			captureCallback.onScreenCaptured(captureFrame(view.getWidth(), view.getHeight()));
			captureRequested = false;
			captureCallback = null;
		}
	}

	@Override
	public void onUpdate() {
		/* no - op */
	}

	@Override
	public void onSurfaceDestroyed() {
		/* no - op */
	}

	@Override
	public void onSurfaceChanged(final int width, final int height) {
		/* no - op */

	}

	@Override
	public void onDpiChanged(final int dpi) {
		/* no - op */
	}

	/**
     * Capture the current frame that has been drawn by the GL renderer.
     *
     * @param width The x resolution of the render rect.
     * @param height The y resolution of the render rect.
     * @return A Bitmap holding the data of the last frame.
     */
	private Bitmap captureFrame(int width, int height) {
		// glReadPixels returns rows bottom-up, so setPixels starts at the last row with a negative
		// stride to flip the image vertically.
		final int b[] = new int[width * height];
		final ByteBuffer bb = ByteBuffer.allocateDirect(b.length * 4);
		bb.order(ByteOrder.nativeOrder());
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);
		bb.asIntBuffer().get(b);

		// Packing into RGB_565 from the raw GL bytes leaves red and blue swapped, and the loop
		// below swaps them back.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bitmap.setPixels(b, b.length - width, -width, 0, 0, width, height);

		short sBuffer[] = new short[width * height];
		ShortBuffer sb = ShortBuffer.wrap(sBuffer);
		bitmap.copyPixelsToBuffer(sb);

		//Making created bitmap (from OpenGL points) compatible with Android bitmap
		for (int i = 0; i < sBuffer.length; ++i) {
			short v = sBuffer[i];
			// Exchanges the 5-bit red and blue fields and keeps the 6-bit green field.
			sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
		}
		sb.rewind();
		bitmap.copyPixelsFromBuffer(sb);
		return bitmap;
	}

	/**
	 * Only one request is pending at a time. A second call replaces the earlier callback before it
	 * has fired.
	 */
	public void requestCapture(final ArchitectView.CaptureScreenCallback callback) {
		captureCallback = callback;
		captureRequested = true;
	}
}
