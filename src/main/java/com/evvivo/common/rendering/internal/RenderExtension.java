/*
 * A Renderable also told when its surface is destroyed and the dpi changes.
 */
package com.evvivo.common.rendering.internal;

public interface RenderExtension extends Renderable {

    void onSurfaceDestroyed();

    void onDpiChanged(int dpi);
}
