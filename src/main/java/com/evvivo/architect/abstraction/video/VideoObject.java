/*
 * Contract for a video that plays through an Android MediaPlayer attached for a given activity. It
 * combines playback control (play, pause, seek, rewind, repeat counts) with texture handling and
 * flags for prepared, error, started and released state.
 */
package com.evvivo.architect.abstraction.video;

import android.app.Activity;
import android.media.MediaPlayer;

import java.io.IOException;

public interface VideoObject {

  /**
   * Lifecycle states a video can be in; the interface itself does not fix which transitions are
   * allowed.
   */
  enum Status {
    INIT, PLAYING, PAUSED, STOPPED, PREPARING, PREPARED, ERROR
  }

  boolean isPlayable();

  /**
   * Callers must handle the IOException thrown when the player cannot be attached.
   */
  void attachPlayer(Activity currentActivity, MediaPlayer mediaPlayer) throws IOException;

  void rewind();

  float getAspectRatio();

  void play();

  void play(int times);

  void seekTo(int i);

  void pause();

  void setDelay(int delay);

  void releaseTexture();

  boolean isPlaying();

  boolean isPaused();

  void reset();

  boolean isPrepared();

  void release();

  long getId();

  int getPlaysLeft();

  int getTextureId();

  String getSource();

  void start();

  boolean hasError();

  void markError();

  void markPrepared();

  boolean hasTexture();

  boolean isReleased();

  boolean isVisible();

  void setStarted(boolean started);

  boolean isStarted();

  void attachTexture();

  Object getUserData();
}
