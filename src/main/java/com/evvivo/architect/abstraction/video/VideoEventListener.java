package com.evvivo.architect.abstraction.video;

/**
 * Every callback carries the numeric video id, so one listener can serve many videos.
 */
public interface VideoEventListener {

  void onVideoLoaded(long videoId);

  void onVideoError(long videoId, String message);

  void onVideoPlaybackStarted(long videoId, int repeats);

  /**
   * textureId, aspectRatio and transform are passed on as given.
   */
  void onVideoTransformChanged(long videoId, int textureId, float aspectRatio, float[] transform);

  void onVideoFinishedPlaying(long videoId);
}
