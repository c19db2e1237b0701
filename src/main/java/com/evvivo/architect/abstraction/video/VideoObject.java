package com.evvivo.architect.abstraction.video;

import android.app.Activity;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Status lists the states a video passes through, from INIT and PREPARING to PREPARED and PLAYING,
 * with ERROR on failure.
 */
public interface VideoObject {

  enum Status {
    INIT, PLAYING, PAUSED, STOPPED, PREPARING, PREPARED, ERROR
  }

  boolean isPlayable();

  /**
   * The player may open the source here, so this can throw IOException before prepare is called.
   */
  void attachPlayer(Activity currentActivity, MediaPlayer mediaPlayer) throws IOException;

  void prepare();

  float getAspectRatio();

  void play();

  void setVolume(int volume);

  void seekTo(int i);

  void pause();

  void setDelay(int delay);

  void stop();

  boolean isPlaying();

  boolean isPaused();

  void reset();

  boolean isPrepared();

  void release();

  long getDuration();

  int getCurrentPosition();

  int getWidth();

  int getHeight();

  boolean isFinished();

  String getSource();

  void start();

  boolean hasError();

  void markError();

  void finish();

  boolean isReady();

  boolean isMuted();

  boolean isVisible();

  void setLooping(boolean loop);

  boolean isLooping();

  void mute();

  void unmute();

  Object getUserData();
}
