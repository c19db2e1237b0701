package com.evvivo.architect.impl.android.video;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import com.evvivo.architect.abstraction.video.VideoObject;

import java.io.IOException;

/**
 * A video of the scene, played by a MediaPlayer into the SurfaceTexture of its GL texture.
 */
public class VideoSource implements VideoObject {

  private final long id;
  private final String uri;

  /**
   * -1 means no texture; hasTexture and isPlayable test for it.
   */
  private int textureId = -1;
  private SurfaceTexture surfaceTexture;
  private MediaPlayer player;

  private boolean prepared;
  private boolean error;
  private boolean playing;
  private boolean paused;
  private boolean started;
  private int playsLeft;

  public VideoSource(final long id, final String uri) {
    this.id = id;
    this.uri = uri;
  }

  void setTexture(final int textureId, final SurfaceTexture surfaceTexture) {
    this.textureId = textureId;
    this.surfaceTexture = surfaceTexture;
  }

  SurfaceTexture getSurfaceTexture() {
    return surfaceTexture;
  }

  @Override
  public boolean isPlayable() {
    return prepared && hasTexture();
  }

  @Override
  public void attachPlayer(final Activity currentActivity, final MediaPlayer mediaPlayer) throws IOException {
    player = mediaPlayer;
    error = false;
    // Without a texture yet, attachTexture gives the player its surface later.
    if (surfaceTexture != null) {
      mediaPlayer.setSurface(new Surface(surfaceTexture));
    }
    mediaPlayer.setDataSource(currentActivity, Uri.parse(uri));
    // Asynchronous: prepared stays false, and starts wait, until markPrepared.
    mediaPlayer.prepareAsync();
  }

  /**
   * Stops the playback and rewinds, so that the next start begins at the start.
   */
  @Override
  public void rewind() {
    // Seeking is left to a prepared player; playing is cleared either way.
    if (player != null && prepared) {
      if (player.isPlaying()) {
        player.pause();
      }
      player.seekTo(0);
    }
    playing = false;
  }

  @Override
  public float getAspectRatio() {
    // Needs a player; while the size is unknown both are 0 and the float division yields NaN.
    return (float) player.getVideoWidth() / (float) player.getVideoHeight();
  }

  @Override
  public void play() {
    start();
  }

  /**
   * Starts the first of the given number of plays; a negative number plays until stopped.
   */
  @Override
  public void play(final int times) {
    // play(3) leaves 2, play(1) leaves 0, play(-1) keeps -1.
    playsLeft = times < 0 ? times : times - 1;
    start();
  }

  /**
   * Without a player the video plays full screen, and counts as playing until it is reset.
   */
  @Override
  public void seekTo(final int i) {
    if (player != null) {
      player.seekTo(i);
    }
    playing = true;
  }

  @Override
  public void pause() {
    if (player != null && player.isPlaying()) {
      player.pause();
    }
    // This also makes isVisible false.
    paused = true;
  }

  @Override
  public void setDelay(final int delay) {
  }

  /**
   * The GL context is gone after a pause: the texture is dropped, and a new one is made on the next
   * surface.
   */
  @Override
  public void releaseTexture() {
    if (surfaceTexture != null) {
      surfaceTexture.release();
    }
    setTexture(-1, null);
    started = false;
  }

  @Override
  public boolean isPlaying() {
    return playing;
  }

  @Override
  public boolean isPaused() {
    return paused;
  }

  @Override
  public void reset() {
    playing = false;
  }

  @Override
  public boolean isPrepared() {
    return prepared;
  }

  /**
   * Releases the player. A start asked for before there was a player stays asked for.
   */
  @Override
  public synchronized void release() {
    if (player != null) {
      player.release();
      playing = false;
    }
    player = null;
    prepared = false;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public int getPlaysLeft() {
    return playsLeft;
  }

  @Override
  public int getTextureId() {
    return textureId;
  }

  @Override
  public String getSource() {
    return uri;
  }

  /**
   * A start asked for before the player is prepared waits for markPrepared().
   */
  @Override
  public synchronized void start() {
    // Synchronized with markPrepared, so a start asked for during preparation is never lost.
    if (prepared) {
      player.start();
    }
    playing = true;
    paused = false;
  }

  @Override
  public boolean hasError() {
    return error;
  }

  @Override
  public void markError() {
    error = true;
  }

  @Override
  public synchronized void markPrepared() {
    prepared = true;
    // Starts only when a start was asked for and no pause came after it.
    if (playing && !paused) {
      start();
    }
  }

  @Override
  public boolean hasTexture() {
    return textureId >= 0;
  }

  @Override
  public boolean isReleased() {
    return player == null;
  }

  @Override
  public boolean isVisible() {
    return !paused;
  }

  @Override
  public void setStarted(final boolean started) {
    this.started = started;
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  /**
   * Shows the prepared player on the new texture.
   */
  @Override
  public void attachTexture() {
    // Needs both a player and a surface texture.
    player.setSurface(new Surface(surfaceTexture));
  }

  @Override
  public Object getUserData() {
    return null;
  }
}
