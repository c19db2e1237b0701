/*
 * Tests sound loading and playing as the engine drives them through the view's CallbackHandler.
 * SoundManager holds its players, cached files and free slots in private fields, and the tests
 * read those by reflection. Outcomes come back as lines in EngineLog. A local HttpServer answers
 * every path with "http sound" plus the query string, counts how many requests it is handling at
 * once, and holds any path starting with /slow until the release latch opens. Playback time moves
 * only while the main looper is idled, so each play(100) ends one 100 ms sound. tearDown opens the
 * latch before stopping the server so no handler stays blocked.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Jobs 10 and 11: sounds loaded into the cache and played through the view's CallbackHandler, as
 * the engine calls it. ShadowMediaPlayer plays the media: each lasts 100 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	/**
	 * The asset's cached copy is expected to hold "ID3 sound bytes\n".
	 */
	private static final String ASSET = "file:///android_asset/sound.mp3";

	/**
	 * Created before setUp builds the view, so the view's startup lines are recorded as well.
	 */
	private final EngineLog engine = EngineLog.capture();
	/**
	 * inFlight counts requests being handled right now, and mostInFlight keeps the highest count
	 * seen; the peak is taken on entry with Math::max.
	 */
	private final AtomicInteger inFlight = new AtomicInteger();
	private final AtomicInteger mostInFlight = new AtomicInteger();
	/**
	 * Opened once, it lets every /slow request through, and in one test the held media preparation
	 * too.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private ArchitectView view;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Port 0 lets the system pick a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// With no executor, HttpServer runs every handler on its one dispatch thread, so a cached
		// pool is needed for several held requests to be counted at once.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			mostInFlight.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
			try {
				// Only paths starting with /slow wait; others answer at once.
				if (exchange.getRequestURI().getPath().startsWith("/slow")) {
					release.await();
				}
			} catch (final InterruptedException e) {
				// The interrupt flag is restored and the handler still answers.
				Thread.currentThread().interrupt();
			}
			// The query is appended so loads that run together can be told apart; a missing query
			// adds nothing.
			final byte[] body = ("http sound" + Objects.toString(exchange.getRequestURI().getQuery(), "")).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			// The count drops only after the response is closed.
			inFlight.decrementAndGet();
		});
		server.start();
		// The view is built after the server, so url() works in every test.
		view = Host.startView();
	}

	@After
	public void tearDown() {
		// stop(0) does not wait for handlers, so the latch is opened first to let any held request
		// finish.
		release.countDown();
		server.stop(0);
	}

	private String url(final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@SuppressWarnings("unchecked")
	private <T> T field(final String name) throws Exception {
		final Field field = SoundManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(view.soundManager);
	}

	/**
	 * Players are added from other threads, so this polls under the map's own lock for up to five
	 * seconds before returning the player.
	 */
	private MediaPlayer player(final int id) throws Exception {
		final Map<Integer, MediaPlayer> players = field("activePlayers");
		Host.await(() -> {
			synchronized (players) {
				return players.containsKey(id);
			}
		});
		return players.get(id);
	}

	private void play(final long millis) {
		// Moves the looper's clock forward and runs any callbacks that fall due, such as a
		// player's completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private File cachedFile() throws Exception {
		final Map<String, String> cached = field("cachedFiles");
		// Takes the first cached entry, so it only means something while a single file is cached.
		return new File(cached.values().iterator().next());
	}

	@Test
	public void soundsLoadIntoTheCacheOrReportAnError() throws Exception {
		view.callbackHandler.soundLoadUrlCallback(ASSET);
		Host.awaitLine(engine, "sound loaded " + ASSET);
		assertArrayEquals("ID3 sound bytes\n".getBytes(), Files.readAllBytes(cachedFile().toPath()));
		// The cached copy sits directly in the context's cache folder.
		assertEquals(view.getContext().getCacheDir(), cachedFile().getParentFile());

		view.callbackHandler.soundLoadUrlCallback("nothing://sound.mp3");
		// Loads have no sound id, so their errors carry id -1.
		Host.awaitLine(engine, "sound error nothing://sound.mp3 id=-1");

		view.onLowMemory();
		view.callbackHandler.soundLoadUrlCallback(url("/late.mp3"));
		// After low memory the refusal is printed at once, with no wait.
		assertTrue(engine.has("sound error " + url("/late.mp3") + " id=-1: LOW MEMORY ERROR"));
	}

	@Test
	public void localHttpSoundIsCachedAndThenPlayedFromTheCache() throws Exception {
		final String sound = url("/sound.mp3");
		final int id = view.callbackHandler.soundPlayCallback(sound);
		// An http sound that has not been loaded yet streams from its own URL.
		assertEquals(DataSource.toDataSource(sound), shadowOf(player(id)).getDataSource());

		view.callbackHandler.soundLoadUrlCallback(sound);
		Host.awaitLine(engine, "sound loaded " + sound);
		assertArrayEquals("http sound".getBytes(), Files.readAllBytes(cachedFile().toPath()));
		final int cachedId = view.callbackHandler.soundPlayCallback(sound);
		// Once loaded, the same URL plays from the cached file, so the data source changes.
		assertNotEquals(DataSource.toDataSource(sound), shadowOf(player(cachedId)).getDataSource());
	}

	@Test
	public void soundsPlayByIdAndTellTheEngineWhenFinished() throws Exception {
		final int id = view.callbackHandler.soundPlayCallback(ASSET);
		// Ids start at 1 in a fresh view.
		assertEquals(1, id);
		final MediaPlayer mp = player(id);
		assertTrue(mp.isPlaying());
		view.callbackHandler.soundPauseCallback(id);
		assertFalse(mp.isPlaying());
		view.callbackHandler.soundResumeCallback(id);
		assertTrue(mp.isPlaying());
		// View pause and resume reach players started by the engine.
		view.onPause();
		assertFalse(mp.isPlaying());
		view.onResume();
		assertTrue(mp.isPlaying());
		play(100);
		Host.awaitLine(engine, "sound finished playing " + ASSET + " id=1");

		final int stopped = view.callbackHandler.soundPlayCallback(ASSET);
		final MediaPlayer stoppedPlayer = player(stopped);
		view.callbackHandler.soundStopCallback(stopped);
		assertFalse(stoppedPlayer.isPlaying());

		final String other = url("/other.mp3");
		final MediaPlayer first = player(view.callbackHandler.soundPlayCallback(other));
		final MediaPlayer second = player(view.callbackHandler.soundPlayCallback(other));
		// Destroying by URL stops every player started from that URL.
		view.callbackHandler.soundDestroyCallback(other);
		assertFalse(first.isPlaying() || second.isPlaying());
	}

	@Test
	public void countedPlaysRestartUnderNewIdsAndMinusOneLoops() throws Exception {
		// A count of 3 plays three rounds under ids id, id+1 and id+2; each play(100) ends one
		// round.
		final int id = view.callbackHandler.soundPlayLoopCallback(ASSET, 3);
		player(id);
		play(100);
		player(id + 1);
		play(100);
		player(id + 2);
		play(100);
		Host.awaitLine(engine, "sound finished playing " + ASSET + " id=" + (id + 2));
		// Only the last id reports finishing; the trailing newline keeps "id=1" from matching a
		// longer id such as 12.
		assertFalse(engine.has("sound finished playing " + ASSET + " id=" + id + "\n"));

		// A count of -1 sets the player to loop.
		assertTrue(player(view.callbackHandler.soundPlayLoopCallback(ASSET, -1)).isLooping());
		// the slots of all plays that ended are free again: fourteen more play at once
		for (int i = 0; i < 14; i++) {
			player(view.callbackHandler.soundPlayCallback(ASSET));
		}
		// The looping sound and the fourteen others fill all fifteen slots, so this play is
		// refused but still gets an id.
		final int refused = view.callbackHandler.soundPlayCallback(ASSET);
		Host.awaitLine(engine, "sound error " + ASSET + " id=" + refused + ": Too many mediaplayers in use");
	}

	@Test
	public void failedPlaysDestroysAndStopsOfFinishedIdsKeepAllFifteenSlots() throws Exception {
		final String nowhere = "bars://nowhere/x.mp3";
		// A play that fails at once still returns an id, which appears in its error line.
		Host.awaitLine(engine, "sound error " + nowhere + " id=" + view.callbackHandler.soundPlayCallback(nowhere));

		final String other = url("/other.mp3");
		player(view.callbackHandler.soundPlayCallback(other));
		player(view.callbackHandler.soundPlayCallback(other));
		view.callbackHandler.soundDestroyCallback(other);

		final int finished = view.callbackHandler.soundPlayCallback(ASSET);
		player(finished);
		play(100);
		Host.awaitLine(engine, "sound finished playing " + ASSET + " id=" + finished);
		// Stopping an id that has already finished must not free its slot a second time.
		view.callbackHandler.soundStopCallback(finished);

		final Set<MediaPlayer> players = new HashSet<>();
		for (int i = 0; i < 15; i++) {
			players.add(player(view.callbackHandler.soundPlayCallback(ASSET)));
		}
		// Fifteen distinct players show that none of the earlier failures, destroys or stops used
		// up a slot.
		assertEquals(15, players.size());
		final int refused = view.callbackHandler.soundPlayCallback(ASSET);
		Host.awaitLine(engine, "sound error " + ASSET + " id=" + refused + ": Too many mediaplayers in use");
	}

	@Test
	public void aSlowLoadDoesNotHoldUpPausesAndStops() throws Exception {
		final int playing = view.callbackHandler.soundPlayCallback(ASSET);
		final MediaPlayer mp = player(playing);
		final CountDownLatch loading = new CountDownLatch(1);
		final CountDownLatch loaded = new CountDownLatch(1);
		// From here on, preparing any source blocks until release opens, and the two latches
		// report when preparation starts and ends.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			loading.countDown();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			loaded.countDown();
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		final int slow = view.callbackHandler.soundPlayCallback(url("/slow.mp3"));
		// Waits until the slow sound is really preparing before sending pause and stop for the
		// other one.
		loading.await();
		view.callbackHandler.soundPauseCallback(playing);
		view.callbackHandler.soundStopCallback(playing);
		// Pause and stop have returned while the slow preparation is still held.
		assertEquals(1, loaded.getCount());
		assertFalse(mp.isPlaying());
		release.countDown();
		// Once released, the slow sound prepares and plays.
		assertTrue(player(slow).isPlaying());
	}

	@Test
	public void loadsStartedTogetherEachKeepTheirOwnBytes() throws Exception {
		// Sixteen loads start together, each with its own query and so its own body.
		for (int i = 0; i < 16; i++) {
			view.callbackHandler.soundLoadUrlCallback(url("/together.mp3?" + i));
		}
		final Map<String, String> cached = field("cachedFiles");
		for (int i = 0; i < 16; i++) {
			Host.awaitLine(engine, "sound loaded " + url("/together.mp3?" + i));
			// Each URL's cached file must hold its own body, so files written at the same time do
			// not share a name.
			assertArrayEquals(("http sound" + i).getBytes(), Files.readAllBytes(new File(cached.get(url("/together.mp3?" + i))).toPath()));
		}
	}

	@Test
	public void idsAreNeverReusedAndReleaseLeavesNoSlot() throws Exception {
		final int first = view.callbackHandler.soundPlayCallback(ASSET);
		player(first);
		view.callbackHandler.soundStopCallback(first);
		// Stopping does not give the id back; the next play gets the following number.
		assertEquals(first + 1, view.callbackHandler.soundPlayCallback(ASSET));

		view.soundManager.destroy();
		final List<Integer> slots = field("availableSlots");
		// destroy() leaves no free slot, so every later play is refused.
		assertTrue(slots.isEmpty());
		final int after = view.callbackHandler.soundInstantPlayCallback(ASSET);
		// An instant play after destroy is refused too, and the error carries its id.
		Host.awaitLine(engine, "id=" + after + ": Too many mediaplayers in use");
	}

	@Test
	public void atMostFourDownloadsRunAtOnce() throws Exception {
		// Six held loads are started, two more than the limit.
		for (int i = 0; i < 6; i++) {
			view.callbackHandler.soundLoadUrlCallback(url("/slow" + i));
		}
		Host.await(() -> inFlight.get() == 4);
		// The pause gives any further request time to reach the server before the peak is read.
		Thread.sleep(200);
		assertEquals(4, mostInFlight.get());
		release.countDown();
		for (int i = 0; i < 6; i++) {
			Host.awaitLine(engine, "sound loaded " + url("/slow" + i));
		}
		// The peak stays at four after the held loads finish and the queued ones run.
		assertEquals(4, mostInFlight.get());
	}
}
