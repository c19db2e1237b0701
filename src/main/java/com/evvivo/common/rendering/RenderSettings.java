/*
 * Only holds the RenderingAPI enum; the private constructor prevents instances.
 */
package com.evvivo.common.rendering;

public final class RenderSettings {

    private RenderSettings() {
    }

    public enum RenderingAPI {
        OPENGL_ES_2, OPENGL_ES_3
    }
}
