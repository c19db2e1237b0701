/*
 * Robolectric test that builds the main activity and checks the world page that was put into the
 * architect view's web view. It then plays the page load by calling the web view client's start
 * and finish callbacks, so the registered world-loaded listener fires. Finally it checks the
 * captured engine log and the default culling distance.
 */
package com.evvivo.wikitudestudioandroidapptemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.EngineLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: the template activity creates the view, loads its world and sets its culling
 * distance. This test plays the page load's part and prints what it saw.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTheWorld() {
		// Capture starts before the activity is built, so lines logged during setup can be found
		// by the checks at the end.
		final EngineLog engine = EngineLog.capture();
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ArchitectView view = activity.findViewById(R.id.architectView);
		// The cast assumes the second child is the web view; any other child type throws
		// ClassCastException here.
		final WebView webView = (WebView) view.getChildAt(1);
		final ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
		System.out.println("world HTML in the web view, base " + page.baseUrl + ":\n" + page.data);
		assertEquals("file:///android_asset/world/", page.baseUrl);
		assertTrue(page.data.contains("architect://architect.js"));

		final List<String> loaded = new ArrayList<String>();
		// The listener is registered after the page was handed to the web view but before the
		// simulated callbacks, so it hears only those.
		view.registerWorldLoadedListener(new ArchitectView.ArchitectWorldLoadedListener() {
			@Override
			public void worldWasLoaded(final String url) {
				System.out.println("worldWasLoaded " + url);
				loaded.add(url);
			}

			@Override
			public void worldLoadFailed(final int errorCode, final String description, final String failingUrl) {
				System.out.println("worldLoadFailed " + errorCode + " " + description + " " + failingUrl);
			}
		});
		final WebViewClient client = shadowOf(webView).getWebViewClient();
		// Robolectric does not run the page load, so the test drives the client itself, passing
		// the base URL as the page URL.
		client.onPageStarted(webView, page.baseUrl, null);
		client.onPageFinished(webView, page.baseUrl);
		// get(0) throws if the listener was never called.
		assertEquals(page.baseUrl, loaded.get(0));

		assertTrue(engine.has("licence key refused"));
		assertTrue(engine.has("platformBridge connected to engine"));
		// A delta of zero demands exact equality with the default.
		assertEquals(ArchitectViewHolderInterface.CULLING_DISTANCE_DEFAULT_METERS, view.getCullingDistance(), 0f);
		System.out.println("culling distance " + view.getCullingDistance());
	}
}
