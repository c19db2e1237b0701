/*
 * Drives ArchitectView under Robolectric and checks scene-wide behaviour by reading what the view
 * reports and the lines the engine prints to System.err. A test builds its view either through
 * Host with the template activity or by hand on a bare Activity, then calls the CallbackHandler
 * methods the engine would call. Results are checked in three ways: on the shadow display and
 * shadow web view, in the view's shared preferences, or as text in EngineLog. The last tests cover
 * ArchitectStartupConfiguration and the FileUtil helpers directly.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;

import com.evvivo.wikitudestudioandroidapptemplate.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/**
 * Jobs 18 to 22: culling distance, scene scale, calibration, the lifecycle and the startup
 * configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {

	/**
	 * capture() swaps System.err before any view exists, so every engine line printed during this
	 * test instance is recorded here.
	 */
	private final EngineLog engine = EngineLog.capture();

	@Test
	public void cullingDistanceIsKeptByTheEngine() {
		final ArchitectView view = Host.startView();
		// 50000 is the value before any setter runs; a delta of 0 demands exact float equality.
		assertEquals(50000f, view.getCullingDistance(), 0f);
		// The value is read back through the engine, so this checks a round trip and not just a
		// stored field.
		view.setCullingDistance(1000f);
		assertEquals(1000f, view.getCullingDistance(), 0f);
	}

	@Test
	public void sceneScaleFollowsTheDisplayAndTheCameraView() {
		// The display is fixed at 480 by 800 pixels at 160 dpi on both axes, which is 3 by 5
		// inches, so the expected factors can be worked by hand.
		final ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		display.setWidth(480);
		display.setHeight(800);
		display.setXdpi(160);
		display.setYdpi(160);
		// The factor is read through the CallbackHandler, the object the engine calls, not through
		// the view.
		final CallbackHandler engineCalls = Host.startView().callbackHandler;
		// upright: 3 by 5 inches, the phone constant over the long side
		assertEquals(3.55f / 5, engineCalls.getGlobalSceneScalingFactor(), 1e-4f);
		// rotated: the worked example, 2.03 / (3 * 0.6)
		display.setRotation(Surface.ROTATION_90);
		// The factor is recomputed on each call, so turning the display after startup changes the
		// result without building a new view.
		assertEquals(2.03f / 1.8f, engineCalls.getGlobalSceneScalingFactor(), 1e-4f);

		// Back to upright, so only the camera angles differ from the first case.
		display.setRotation(Surface.ROTATION_0);
		engineCalls.updateScaleFactors(60, 90);
		// Only the second angle, 90, appears here: tan(45°) is 1 and tan(28.15°) is about 0.535,
		// so maxScale is about 1.87 and the upright 0.71 drops to about 0.38.
		final double maxScale = Math.tan(Math.PI / 4) / Math.tan(56.3 * Math.PI / 360);
		assertEquals(3.55f / 5 / maxScale, engineCalls.getGlobalSceneScalingFactor(), 1e-4f);
	}

	@Test
	public void calibrationShowsUntilNeverAgainIsStoredAndBringsTheWorldBack() throws Exception {
		final ArchitectView view = Host.startView();
		final ShadowWebView web = shadowOf(view.webView);
		// The calibration page is loaded as data, with the calibration asset folder as its base
		// URL.
		view.callbackHandler.onCalibrationNeeded(true);
		assertEquals("file:///android_asset/calibration/", web.getLastLoadDataWithBaseURL().baseUrl);
		// Leaving with false stores a true preference and loads the world again.
		view.callbackHandler.onCalibrationExit(false);
		assertTrue(view.getContext().getSharedPreferences("com.evvivo.architect", Context.MODE_PRIVATE).getAll().containsValue(true));
		assertEquals("file:///android_asset/world/", web.getLastLoadDataWithBaseURL().baseUrl);
		// The world load is kept so the next check can compare it by identity.
		final ShadowWebView.LoadDataWithBaseURL world = web.getLastLoadDataWithBaseURL();
		// Once the flag is stored, a new calibration request loads nothing, so the last load is
		// still the same object.
		view.callbackHandler.onCalibrationNeeded(true);
		assertSame(world, web.getLastLoadDataWithBaseURL());

		// The world page finishing is what makes the engine print the calibration file path.
		Host.pageLoaded(view, world.baseUrl);
		// (?s) lets .* span newlines, so only the token after "architect: calibration file"
		// survives; if that line is missing the whole log comes back and the next check fails.
		final String path = engine.toString().replaceAll("(?s).*architect: calibration file (\\S+).*", "$1");
		assertTrue(path.endsWith("/Evvivo/calibration.js"));
		// The folder must already exist when the path is handed to the engine.
		assertTrue(new File(path).getParentFile().isDirectory());
	}

	@Test
	public void calibrationFileWaitsForAWorld() {
		// A bare Activity in place of the template, so onCreate must be called by hand and no
		// world is ever loaded.
		final ArchitectView view = new ArchitectView(Robolectric.buildActivity(Activity.class).setup().get());
		view.onCreate(new ArchitectStartupConfiguration());
		view.calibrationManager.setFilePath("/tmp/calibration/file.js");
		// With no world loaded, setting the path prints nothing.
		assertFalse(engine.has("calibration file"));
	}

	@Test
	public void lifecycleReachesEveryPart() throws Exception {
		// Every media source reports a 100 ms duration, so players prepare without real files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		final ActivityController<MainActivity> controller = Host.start();
		final ArchitectView view = Host.view(controller);
		final int sound = view.callbackHandler.soundPlayCallback("file:///android_asset/sound.mp3");
		view.callbackHandler.createVideoTexture(2, "http://127.0.0.1:8123/v.mp4");
		// One drawn frame is what loads video 2, as VideoTest shows.
		view.renderingManager.provideRenderExtension().onDrawFrame(null);
		view.callbackHandler.playVideoCallback(2, 1);
		// Sound playback starts off the main thread, so the check polls the looper until the
		// player runs.
		Host.await(() -> isPlaying(view, sound));

		controller.pause();
		assertTrue(shadowOf(view.webView).wasOnPauseCalled());
		// Pausing the activity reaches the web view and the sound manager alike.
		assertFalse(isPlaying(view, sound));
		controller.resume();
		assertTrue(shadowOf(view.webView).wasOnResumeCalled());
		assertTrue(isPlaying(view, sound));
		// The full-screen video counts as finished once the view resumes.
		assertTrue(engine.has("video finished playing id=2"));

		// Low memory is raised on the activity, not on the view, so this checks that the activity
		// forwards it.
		controller.get().onLowMemory();
		view.callbackHandler.soundLoadUrlCallback("file:///android_asset/sound.mp3");
		// The refusal is printed before soundLoadUrlCallback returns, so no wait is needed.
		assertTrue(engine.has("LOW MEMORY ERROR"));

		controller.pause().stop().destroy();
		assertTrue(shadowOf(view.webView).wasDestroyCalled());
		// Each of the five native peers must print its own destroyed line.
		for (final String peer : new String[] { "engine", "callbacks", "gameplay", "htmlDrawable", "platformBridge" }) {
			assertTrue(peer, engine.has("architect: " + peer + " destroyed"));
		}
	}

	@SuppressWarnings("unchecked")
	private static boolean isPlaying(final ArchitectView view, final int sound) throws Exception {
		// activePlayers is private to SoundManager, maps sound id to player, and is read by
		// reflection.
		final Field field = SoundManager.class.getDeclaredField("activePlayers");
		field.setAccessible(true);
		final MediaPlayer player = ((Map<Integer, MediaPlayer>) field.get(view.soundManager)).get(sound);
		// An id with no entry counts as not playing.
		return player != null && player.isPlaying();
	}

	private static void create(final String origin, final int features) {
		final ArchitectStartupConfiguration config = new ArchitectStartupConfiguration();
		config.setOrigin(origin);
		// Features are set only when non-zero, so 0 keeps the configuration's default.
		if (features != 0) {
			config.setFeatures(features);
		}
		// The view is thrown away; only the startup line it prints is checked.
		new ArchitectView(Robolectric.buildActivity(Activity.class).setup().get()).onCreate(config);
	}

	@Test
	public void startupConfigurationReachesTheEngine() {
		create(ArchitectStartupConfiguration.ORIGIN_XAMARIN, 0);
		// Default features print as 3.
		assertTrue(engine.has("origin=XAMARIN features=3:"));
		// An unknown origin is replaced by JAVASCRIPT_API, and the two feature flags combine to 5.
		create("SOMEWHERE", ArchitectStartupConfiguration.Features.Geo | ArchitectStartupConfiguration.Features.InstantTracking);
		assertTrue(engine.has("origin=JAVASCRIPT_API features=5:"));
		create(null, 0);
		// A null origin must not be printed as the text "null".
		assertFalse(engine.has("origin=null"));
	}

	@Test
	public void validOrigins() {
		final ArchitectStartupConfiguration config = new ArchitectStartupConfiguration();
		// A new configuration has no origin and is not valid.
		assertFalse(config.isValidOrigin());
		for (final String origin : new String[] { "CORDOVA", "TITANIUM", "XAMARIN", "JAVASCRIPT_API" }) {
			config.setOrigin(origin);
			assertTrue(origin, config.isValidOrigin());
		}
		// Origins are matched case-sensitively, so the lower-case name fails.
		config.setOrigin("xamarin");
		assertFalse(config.isValidOrigin());
	}

	@Test
	public void md5HexAndRecursiveDelete() throws Exception {
		// md5Hex gives lower-case hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtil.md5Hex("abc"));
		// the leading zeros of 0000000018e6137ac2caab16074784a6 are dropped
		assertEquals("18e6137ac2caab16074784a6", FileUtil.md5Hex("jk8ssl"));

		// The tree holds a nested folder with a file in it, so deletion has to recurse and remove
		// the top folder last.
		final File top = Files.createTempDirectory("tree").toFile();
		new File(top, "a/b").mkdirs();
		Files.write(new File(top, "a/b/file").toPath(), new byte[] { 1 });
		FileUtil.deleteRecursively(top);
		assertFalse(top.exists());
	}
}
