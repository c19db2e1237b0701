package com.evvivo.common.rendering;

import android.opengl.GLSurfaceView;

/**
 * The renderer of the GL view, with the lifecycle and logic update calls beside the GL ones.
 */
public interface RenderExtension extends GLSurfaceView.Renderer {

    void useSeparatedRenderAndLogicUpdates();

    void onPause();

    void onResume();

    /**
     * The logic step; the test drives it apart from onDrawFrame.
     */
    void onUpdate();
}
