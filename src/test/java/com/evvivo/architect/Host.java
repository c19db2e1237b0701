package com.evvivo.architect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebViewClient;

import com.evvivo.wikitudestudioandroidapptemplate.MainActivity;
import com.evvivo.wikitudestudioandroidapptemplate.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Plays the host's part for the tests: starts the template activity, fires the web view's page
 * callbacks, runs the JavaScript executor and the main looper, and waits for other threads.
 */
public final class Host {

	private Host() {
	}

	/**
	 * setup() drives the activity through create, start and resume, so the view is ready on
	 * return.
	 */
	public static ActivityController<MainActivity> start() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	public static ArchitectView view(final ActivityController<MainActivity> controller) {
		return controller.get().findViewById(R.id.architectView);
	}

	public static ArchitectView startView() {
		return view(start());
	}

	public static WebViewClient client(final ArchitectView view) {
		return shadowOf(view.webView).getWebViewClient();
	}

	/** what a web view does when it has loaded a page */
	public static void pageLoaded(final ArchitectView view, final String url) {
		// Started comes before finished, the order in which a web view reports a page.
		client(view).onPageStarted(view.webView, url, null);
		client(view).onPageFinished(view.webView, url);
	}

	/** lets the JavaScript executor hand its calls to the main thread, then runs them */
	public static void runJavaScript(final ArchitectView view) throws Exception {
		// Awaiting an empty task lets the calls queued before it reach the main thread before the
		// looper is idled.
		view.webView.jsExecutor.submit(() -> { }).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs the main looper until the condition holds, for at most five seconds */
	public static void await(final Callable<Boolean> condition) throws Exception {
		// Five seconds from now; the loop idles the main looper and sleeps 10 ms so other threads
		// can progress.
		final long end = System.currentTimeMillis() + 5000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The condition is checked once more, so a pass at the deadline still counts; otherwise
		// the test fails with "timed out".
		assertTrue("timed out", condition.call());
	}

	public static void awaitLine(final EngineLog engine, final String line) throws Exception {
		await(() -> engine.has(line));
	}
}
