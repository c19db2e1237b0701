/*
 * Exposes three native debug-printing methods to JavaScript under the name debugInterface, and
 * first loads the architect native library if ArchitectView has not already done so.
 */
package com.evvivo.architect;

import android.content.Context;
import android.webkit.JavascriptInterface;

class DebugInterface extends ArchitectInterface {

	static final String INTERFACE_NAME = "debugInterface";

	static {
		if ( !ArchitectView.nativeLibraryLoaded ) {
			System.loadLibrary("architect");
		}
	}

	public DebugInterface(Context context) {
		super(context);
	}

	@Override
	String getInterfaceName() {
		return INTERFACE_NAME;
	}

	@JavascriptInterface
	public native void printObject(long nativePtr);

	@JavascriptInterface
	public native void printSnapshot();

	@JavascriptInterface
	public native void printInterface(String _string);
}
