/*
 * Contract for creating video objects from an id and URI, checking support, and updating their
 * transforms.
 */
package com.evvivo.architect.abstraction.video;

public interface VideoFactory {

  VideoObject createVideoObject(long id, String uri);

  boolean isSupported();

  void updateVideoTransform(VideoObject videoObject, float[] transform);

  boolean containsVideo(VideoObject videoObject);
}
