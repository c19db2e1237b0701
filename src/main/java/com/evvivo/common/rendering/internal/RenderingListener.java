/*
 * A Renderable also told when rendering pauses and of numbered rendering events.
 */
package com.evvivo.common.rendering.internal;

public interface RenderingListener extends Renderable {

    void onRenderingPaused();

    void onRenderingEvent(int event);
}
