package com.evvivo.common.rendering;

/**
 * Hands the GL view the renderer that drives the rendering.
 */
public interface InternalRendering {

    /**
     * ArchitectView hands the returned object to GLSurfaceView.setRenderer, which then calls it.
     */
    RenderExtension provideRenderExtension();

    void onRenderingApiInstanceCreated(RenderSettings.RenderingAPI renderingAPI);
}
