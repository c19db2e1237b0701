package com.evvivo.common.rendering.internal;

/**
 * Receives the render callbacks on the GL thread.
 */
public interface Renderable {

    /**
     * RenderingManager passes each call to every added Renderable, as DrawingTest checks.
     */
    void onUpdate();

    void onDrawFrame();

    void onSurfaceCreated();

    void onSurfaceChanged(int width, int height);
}
