/*
 * Lays out a full-screen SurfaceView and prepares a MediaPlayer asynchronously, starting it in
 * onPrepared. The surface callbacks attach and detach the display, the completion callback counts
 * plays down, and a setup or playback error finishes the activity; onDestroy releases the player.
 */
package com.evvivo.tools.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Plays the media of the extra "mediaUri" full screen, "mediaPlayTimes" times (a negative number
 * loops), then finishes.
 */
public final class MediaPlayerActivity extends Activity implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String TAG = MediaPlayerActivity.class.getSimpleName();

	private MediaPlayer player;
	private int playsLeft;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to one play when the extra is absent.
		this.playsLeft = getIntent().getIntExtra("mediaPlayTimes", 1);

		final FrameLayout layout = new FrameLayout(this);
		final SurfaceView surfaceView = new SurfaceView(this);
		surfaceView.getHolder().addCallback(this);
		layout.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.setContentView(layout);

		// surfaceCreated arrives only after onCreate returns, so the player exists by the time the
		// display is attached.
		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try {
			this.player.setDataSource(this, Uri.parse(getIntent().getStringExtra("mediaUri")));
			this.player.prepareAsync();
		} catch (final IOException e) {
			Log.e(TAG, "Cannot play " + getIntent().getStringExtra("mediaUri") + ": " + e.getMessage());
			finish();
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		mp.start();
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {
		// Counts down and tests for zero: 2 plays go 2 to 1 (restart) then 1 to 0 (finish); -1
		// goes to -2, -3 and never reaches zero, and 0 becomes -1, so both loop.
		this.playsLeft--;
		if (this.playsLeft != 0) {
			mp.seekTo(0);
			mp.start();
		} else {
			finish();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		Log.e(TAG, "Playback error " + what + ", " + extra);
		finish();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		this.player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		// Detaches the display so the player does not draw into a surface that is gone.
		this.player.setDisplay(null);
	}

	@Override
	protected void onDestroy() {
		// Also runs after the error paths call finish().
		this.player.release();
		super.onDestroy();
	}
}
