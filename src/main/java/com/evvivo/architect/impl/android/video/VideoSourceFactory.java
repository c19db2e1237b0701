package com.evvivo.architect.impl.android.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.evvivo.architect.abstraction.video.VideoFactory;
import com.evvivo.architect.abstraction.video.VideoObject;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Makes VideoSources that play into an external OES texture. The texture calls run on the GL
 * thread.
 */
public class VideoSourceFactory implements VideoFactory {

  private static final String EXTERNAL_IMAGE_EXTENSION = "GL_OES_EGL_image_external";

  /**
   * Copy-on-write, so lookups need no lock while videos are being added.
   */
  private final Set<VideoObject> videos = new CopyOnWriteArraySet<VideoObject>();

  @Override
  public VideoObject createVideoObject(final long id, final String uri) {
    final VideoSource video = new VideoSource(id, uri);
    videos.add(video);
    return video;
  }

  @Override
  public boolean isSupported() {
    final String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
    // glGetString gives null without a current GL context; that counts as unsupported.
    return extensions != null && extensions.contains(EXTERNAL_IMAGE_EXTENSION);
  }

  @Override
  public void updateVideoTransform(final VideoObject videoObject, final float[] transform) {
    final SurfaceTexture surfaceTexture = ((VideoSource) videoObject).getSurfaceTexture();
    // Latches the newest frame before reading its matrix; needs the texture's GL context current.
    surfaceTexture.updateTexImage();
    surfaceTexture.getTransformMatrix(transform);
  }

  /**
   * Tells whether the video is one of this factory's, and gives it a texture in the current GL
   * context when it has none.
   */
  @Override
  public boolean containsVideo(final VideoObject videoObject) {
    if (!videos.contains(videoObject)) {
      return false;
    }
    if (!videoObject.hasTexture()) {
      final int[] textures = new int[1];
      // The texture is made lazily here on the GL thread, also again after releaseTexture dropped
      // the old one.
      GLES20.glGenTextures(1, textures, 0);
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
      // External OES textures have no mipmaps, so only NEAREST or LINEAR filtering is allowed.
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      ((VideoSource) videoObject).setTexture(textures[0], new SurfaceTexture(textures[0]));
    }
    return true;
  }
}
