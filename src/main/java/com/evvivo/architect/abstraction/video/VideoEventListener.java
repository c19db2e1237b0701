package com.evvivo.architect.abstraction.video;

/**
 * Every callback carries the numeric video id, so one listener can serve many videos.
 */
public interface VideoEventListener {

  void onVideoLoaded(long videoId);

  void onVideoError(long videoId, String message);

  void onVideoStateChanged(long videoId, int state);

  /**
   * height, transformU and transformM are passed on as given.
   */
  void onVideoTransformChanged(long videoId, int height, float transformU, float[] transformM);

  void onVideoReleased(long videoId);
}
