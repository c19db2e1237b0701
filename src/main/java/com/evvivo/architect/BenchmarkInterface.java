/*
 * Gives page JavaScript native methods for frame-rate and memory measurement and for setting
 * orientation values, under the name "benchmarkInterface", which
 * ArchitectWebView.removeJSInterfaces detaches. The static block loads the "architect" library
 * unless ArchitectView reports it loaded, so the native methods can be resolved before first use.
 */
package com.evvivo.architect;

import android.content.Context;
import android.webkit.JavascriptInterface;

class BenchmarkInterface extends ArchitectInterface {

	static {
		if ( !ArchitectView.nativeLibraryLoaded ) {
			System.loadLibrary("architect");
		}
	}

	static final String INTERFACE_NAME = "benchmarkInterface";

	public BenchmarkInterface(final Context context) {
		super(context);
	}

	@Override
	String getInterfaceName() {
		return BenchmarkInterface.INTERFACE_NAME;
	}

	@JavascriptInterface
	public native void startFpsMeasure();

	@JavascriptInterface
	public native void stopFpsMeasure(String filename);

	@JavascriptInterface
	public native void setOrientationAngles(float alpha, float beta, float gamma);

	@JavascriptInterface
	public native void setOrientationHeading(int event);

	@JavascriptInterface
	public native long getUsedMainMemory();

	@JavascriptInterface
	public native long getUsedTextureMemory();

}
