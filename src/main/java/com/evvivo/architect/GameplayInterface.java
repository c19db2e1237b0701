/*
 * Holds a handle to a native object created in the constructor and passes it to every native call:
 * setNativeArchitectSdk links that object to an SDK instance, the culling distance is set and read
 * on it, and destroy releases it.
 */
package com.evvivo.architect;

class GameplayInterface {

    private long nativePtr;

    GameplayInterface() {
        nativePtr = nativeCreate();
    }

    void destroy() {
        nativeDestroy(nativePtr);
    }

    void setNativeArchitectSdk(long nativeArchitectSdkInstancePointer) {
        nativeSetNativeArchitectSDK(nativePtr, nativeArchitectSdkInstancePointer);
    }

    void setCullingDistance(final float distance) {
        nativeSetCullingDistance(nativePtr, distance);
    }

    float getCullingDistance() {
        return nativeGetCullingDistance(nativePtr);
    }

    private native long nativeCreate();

    private native void nativeDestroy(long ptr);

    private native void nativeSetNativeArchitectSDK(long ptr, long nativeArchitectSdkInstancePointer);

    private native void nativeSetCullingDistance(long ptr, float distance);

    private native float nativeGetCullingDistance(long ptr);
}
