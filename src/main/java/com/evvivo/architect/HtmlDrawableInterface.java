/*
 * Relays events from the HTML renderer web views to a native peer created in the constructor:
 * texture updates, document navigation, load completion and load errors. Each relay is skipped
 * once the parent view's activity is finishing, and a navigation query then answers false.
 * connectNative links the peer to a native ArchitectView, onDestroy releases it, and the static
 * block loads the architect library if ArchitectView has not.
 */
package com.evvivo.architect;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;

class HtmlDrawableInterface extends ArchitectInterface {

    static final String INTERFACE_NAME = "htmlDrawableInterface";

    static {
        // Loading the library here as well lets the native methods work even when the
        // ArchitectView flag shows it is not yet loaded.
        if ( !ArchitectView.nativeLibraryLoaded ) {
            System.loadLibrary("architect");
        }
    }

    private final ArchitectWebView parentView;
    private long nativePtr;

    public HtmlDrawableInterface(Context context, final ArchitectWebView parentView) {
        super(context);
        this.parentView = parentView;
        this.nativePtr = this.createNative();
    }

    @JavascriptInterface
    public void updateHtmlDrawableTexture(long id, final Bitmap bitmap, int offsetY) {
        // Called directly by DrawableWebView.draw with the rendered bitmap on every frame that is
        // not paused.
        if ( !this.parentView.isActivityFinishing() ) {
            this.updateHtmlDrawableTextureInternal(this.nativePtr, id, bitmap, offsetY);
        }
    }

    @JavascriptInterface
    public boolean onDocumentLocationChange(final long id, final String documentLocation) {
        if ( !this.parentView.isActivityFinishing() ) {
            // The native answer decides navigation: DrawableWebView lets the URL load only when
            // this returns true.
            return this.onDocumentLocationChangeInternal(this.nativePtr, id, documentLocation);
        }
        return false;
    }

    @JavascriptInterface
    public void finishedLoading(final long id) {
        if ( !this.parentView.isActivityFinishing() ) {
            this.finishedLoadingInternal(this.nativePtr, id);
        }
    }

    @JavascriptInterface
    public void errorLoading(final long id, final String message) {
        if ( !this.parentView.isActivityFinishing() ) {
            this.errorLoadingInternal(this.nativePtr, id, message);
        }
    }

    @Override
    String getInterfaceName() {
        return INTERFACE_NAME;
    }

    public void onDestroy() {
        this.destroyNative(this.nativePtr);
    }

    public void connectNative(final long ptr) {
        this.setNativeArchitectView(this.nativePtr, ptr);
    }

    private native void setNativeArchitectView(long ptr, long nativeArchitectViewPointer);

    private native long createNative();

    private native void destroyNative(long ptr);

    private native void updateHtmlDrawableTextureInternal(long ptr, long id, Bitmap bitmap, int offsetY);

    private native void finishedLoadingInternal(long ptr, long id);

    private native boolean onDocumentLocationChangeInternal(long ptr, long id, String documentLocation);

    private native void errorLoadingInternal(long ptr, long id, String message);
}
