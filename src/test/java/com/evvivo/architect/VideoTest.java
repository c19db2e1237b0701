/*
 * Tests videos on two paths and the events each path produces. Scene videos go through
 * ArchitectView's CallbackHandler, and the test reads the intents they start. Texture videos go
 * through a VideoManager built here, whose events the recorder turns into short strings in events.
 * Every VideoObject the factory makes is kept in videos, so tests can inspect its state or its
 * private player. ShadowMediaPlayer gives every source the same 100 ms MediaInfo, and playback
 * time moves only when play() idles the main looper.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.evvivo.architect.abstraction.video.VideoEventListener;
import com.evvivo.architect.abstraction.video.VideoObject;
import com.evvivo.architect.impl.android.video.VideoSourceFactory;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.tools.activities.MediaPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Jobs 12 and 13: videos of the scene and the full-screen player. Robolectric has no GL, so the
 * view's videos play full screen; the texture path runs with a factory whose GL context answers that
 * it has external images.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	/**
	 * No server is started in this class; the provider below ignores the source, so the URL is
	 * only carried through.
	 */
	private static final String VIDEO = "http://127.0.0.1:8123/video.mp4";

	private final EngineLog engine = EngineLog.capture();
	private final List<String> events = new ArrayList<>();
	/**
	 * Kept in creation order, so videos.get(0) is the first video the manager made.
	 */
	private final List<VideoObject> videos = new ArrayList<>();
	/**
	 * One MediaInfo is returned for every source.
	 */
	private ShadowMediaPlayer.MediaInfo media;

	@Before
	public void setUp() {
		media = new ShadowMediaPlayer.MediaInfo(100, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> media);
	}

	private static void play(final long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void sceneVideoLoadsOnAFrameAndPlaysFullScreen() throws Exception {
		final ArchitectView view = Host.startView();
		final RenderExtension renderer = view.renderingManager.provideRenderExtension();
		// The surface must exist before a video is created.
		renderer.onSurfaceCreated(null, null);
		view.callbackHandler.createVideoTexture(7, VIDEO);
		// Creating a video does not load it; loading waits for the next drawn frame.
		assertFalse(engine.has("video loaded id=7"));
		renderer.onDrawFrame(null);
		assertTrue(engine.has("video loaded id=7"));

		// A play count of 2 and the id travel as intent extras to the full-screen player.
		view.callbackHandler.playVideoCallback(7, 2);
		final Intent intent = shadowOf((Activity) view.getContext()).getNextStartedActivity();
		assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(VIDEO, intent.getStringExtra("mediaUri"));
		assertEquals(2, intent.getIntExtra("mediaPlayTimes", 0));
		assertEquals(7, intent.getLongExtra("mediaId", 0));

		view.callbackHandler.pauseVideoCallback(7);
		view.callbackHandler.stopVideoCallback(7);
		view.callbackHandler.resumeVideoCallback(7);
		// After pause and stop, resume starts the player again with a play count of 1.
		assertEquals(1, shadowOf((Activity) view.getContext()).getNextStartedActivity().getIntExtra("mediaPlayTimes", 0));
		view.onResume();
		// Returning to the view from the full-screen player reports the video as finished.
		assertTrue(engine.has("video finished playing id=7"));

		view.callbackHandler.destroyVideoCallback(7);
		renderer.onDrawFrame(null);
		view.callbackHandler.playVideoCallback(7, 1);
		// After destroy and a frame, the id is gone, so play starts nothing.
		assertNull(shadowOf((Activity) view.getContext()).getNextStartedActivity());
	}

	@Test
	public void fullScreenPlayerPlaysTheGivenTimesThenFinishes() throws Exception {
		final ArchitectView view = Host.startView();
		view.callbackHandler.startVideoPlayerCallback(VIDEO);
		final Intent intent = shadowOf((Activity) view.getContext()).getNextStartedActivity();
		// startVideoPlayerCallback asks for one play.
		assertEquals(1, intent.getIntExtra("mediaPlayTimes", 0));

		// Two plays of 100 ms take 200 ms, so the player is still open at 150 ms and has finished
		// by 250.
		intent.putExtra("mediaPlayTimes", 2);
		final MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
		play(150);
		assertFalse(player.isFinishing());
		play(100);
		assertTrue(player.isFinishing());
	}

	/**
	 * Each callback becomes one string; a texture event also carries the texture id.
	 */
	private final VideoEventListener recorder = new VideoEventListener() {
		@Override
		public void onVideoLoaded(final long videoId) {
			events.add("loaded " + videoId);
		}

		@Override
		public void onVideoError(final long videoId, final String message) {
			events.add("error " + videoId + " " + message);
		}

		@Override
		public void onVideoPlaybackStarted(final long videoId, final int repeats) {
			events.add("started " + videoId);
		}

		@Override
		public void onVideoTransformChanged(final long videoId, final int textureId, final float aspectRatio, final float[] transform) {
			events.add("texture " + videoId + " " + textureId);
		}

		@Override
		public void onVideoFinishedPlaying(final long videoId) {
			events.add("finished " + videoId);
		}
	};

	/** the factory of the program, on a GL context that offers external images */
	private VideoManager texturedVideos() {
		// The manager gets its own fresh activity, not a view.
		final VideoManager manager = new VideoManager(Robolectric.buildActivity(Activity.class).setup().get(), new VideoSourceFactory() {
			@Override
			public boolean isSupported() {
				return true;
			}

			@Override
			public VideoObject createVideoObject(final long id, final String uri) {
				// The object is made by the real factory code and kept for the tests.
				videos.add(super.createVideoObject(id, uri));
				return videos.get(videos.size() - 1);
			}
		}, recorder);
		// The surface is created before any texture, as the view's renderer would do.
		manager.onSurfaceCreated();
		return manager;
	}

	@Test
	public void texturedVideoLoadsPlaysTwiceAndIsReleasedAfterDisposal() throws Exception {
		final VideoManager manager = texturedVideos();
		manager.createTexture(3, VIDEO);
		// Before its first frame the object has no player yet and so counts as released.
		assertTrue(videos.get(0).isReleased());
		manager.onDrawFrame();
		// Loading finishes off the draw call, so the test polls until it is reported.
		Host.await(() -> events.contains("loaded 3"));
		// The texture transform is reported before anything else.
		assertTrue(events.get(0).matches("texture 3 \\d+"));

		manager.play(3, 2);
		assertEquals("started 3", events.get(events.size() - 1));
		play(100);
		// After 100 ms one of the two plays has ended, and no finish is reported yet.
		assertFalse(events.contains("finished 3"));
		play(100);
		assertTrue(events.contains("finished 3"));

		manager.destroy(3);
		// destroy only marks the video; the release happens on the next frame.
		assertFalse(videos.get(0).isReleased());
		manager.onDrawFrame();
		assertTrue(videos.get(0).isReleased());
	}

	@Test
	public void aPlayAskedForBeforePreparationStartsOnceThePlayerIsPrepared() throws Exception {
		final VideoManager manager = texturedVideos();
		manager.createTexture(5, VIDEO);
		manager.onDrawFrame();
		// Play is asked for before the player is prepared.
		manager.play(5, 2);
		Host.await(() -> videos.get(0).isPrepared());
		play(100);
		assertFalse(events.contains("finished 5"));
		play(100);
		// The early play still starts once and finishes after two rounds; texture events are left
		// out of the comparison.
		assertEquals(List.of("started 5", "finished 5"), events.stream().filter(e -> !e.startsWith("texture")).collect(Collectors.toList()));
	}

	@Test
	public void playerErrorsAreReportedWithTheirTexts() throws Exception {
		final VideoManager manager = texturedVideos();
		manager.createTexture(4, VIDEO);
		manager.onDrawFrame();
		Host.await(() -> events.contains("loaded 4"));
		// The player is a private field of the video object, read by reflection.
		final Field field = videos.get(0).getClass().getDeclaredField("player");
		field.setAccessible(true);
		final ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(videos.get(0)));
		// Each error joins a text for the first code with a text for the second; a first code of 0
		// gives an empty text, hence the space after the parenthesis.
		player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_MALFORMED);
		player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
		player.invokeErrorListener(0, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
		assertTrue(videos.get(0).hasError());
		final String error = "error 4 Error while loading the video. (";
		// Entries 0 and 1 are the texture and loaded events, so the four errors are entries 2 to
		// 5.
		assertEquals(List.of(error + "Media player - unknown error Network error. Wrong filename? )",
				error + "Media player died Unrecognized video file )",
				error + "The video is streamed and its container is not valid for progressive playback Videofile not supported )",
				error + " Network timed out while streaming video )"), events.subList(2, 6));
	}
}
