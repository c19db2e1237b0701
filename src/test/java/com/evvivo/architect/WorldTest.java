/*
 * Checks world loading and the traffic between the world page and the app, with the template
 * activity's ArchitectView on a shadow WebView. Load results reach recorder, which stores them in
 * events as "loaded url" or "code description url". JavaScript sent by the view passes through the
 * web view's jsExecutor and then the main looper, so tests drain both before reading the last
 * loaded URL. PlatformBridge tests read its private worker by reflection, lock on it to hold async
 * calls back, and inspect its batch buffer. The view's JavaScript interfaces are fetched from the
 * shadow by name and called directly.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import com.evvivo.architectandlib.BuildConfig;
import com.evvivo.wikitudestudioandroidapptemplate.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 2 to 9: worlds, JavaScript both ways, links, the browser, JSON to the app, and the debug
 * interfaces.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldTest {

	/**
	 * Filled by recorder in the order the callbacks arrive.
	 */
	private final List<String> events = new ArrayList<>();

	private final ArchitectView.ArchitectWorldLoadedListener recorder = new ArchitectView.ArchitectWorldLoadedListener() {
		@Override
		public void worldWasLoaded(final String url) {
			events.add("loaded " + url);
		}

		@Override
		public void worldLoadFailed(final int errorCode, final String description, final String failingUrl) {
			events.add(errorCode + " " + description + " " + failingUrl);
		}
	};

	private static ShadowWebView web(final ArchitectView view) {
		return shadowOf(view.webView);
	}

	@Test
	public void assetWorldLoadsWithItsFolderAsBase() throws Exception {
		final ArchitectView view = Host.startView();
		// set through ReflectionCompat, with a boxed argument for the boolean parameter
		assertFalse(view.webView.getSettings().getMediaPlaybackRequiresUserGesture());
		// File pages may not read from any origin.
		assertFalse(view.webView.getSettings().getAllowUniversalAccessFromFileURLs());
		view.registerWorldLoadedListener(recorder);
		view.load("calibration/index.html");
		// An asset world is loaded as data, with its own folder as base URL.
		assertEquals("file:///android_asset/calibration/", web(view).getLastLoadDataWithBaseURL().baseUrl);
		view.load("missing.html");
		// A missing asset is reported to the listeners with code -13 and does not throw.
		assertEquals(List.of("-13 File was not found or file was unreadable. file:///android_asset/missing.html"), events);
		// A null path throws IOException.
		assertThrows(IOException.class, () -> view.load(null));
	}

	@Test
	public void assetWorldWithoutFolderHasTheAssetRootAsBase() throws Exception {
		final ArchitectView view = Host.startView();
		view.load("root.html");
		// An asset in the assets root gets the root as its base.
		assertEquals("file:///android_asset/", web(view).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void urlWorldSendsTheVersionAndGetsAFreshCacheFolder() throws Exception {
		final ArchitectView view = Host.startView();
		final File cache = view.getContext().getCacheDir();
		view.load("http://127.0.0.1:8123/a.html");
		assertEquals("http://127.0.0.1:8123/a.html", web(view).getLastLoadedUrl());
		// Remote worlds are loaded by URL and carry the library version in an architect-version
		// header.
		assertEquals(BuildConfig.VERSION_NAME, web(view).getLastAdditionalHttpHeaders().get("architect-version"));
		final File first = new File(cache, FileUtil.md5Hex("http://127.0.0.1:8123/a.html"));
		// Each remote world gets a cache folder named by the MD5 of its URL.
		assertTrue(first.isDirectory());
		view.load("http://127.0.0.1:8123/b.html");
		// Loading the next world deletes the previous world's folder.
		assertFalse(first.exists());
		assertTrue(new File(cache, FileUtil.md5Hex("http://127.0.0.1:8123/b.html")).isDirectory());
	}

	@Test
	public void javaScriptWaitsForThePageAndRunsInOrder() throws Exception {
		final ArchitectView view = Host.startView();
		view.callJavascript("first()");
		view.callJavascript("second()");
		Host.runJavaScript(view);
		// Calls made before any page has loaded are held back, so nothing is loaded yet.
		assertNull(web(view).getLastLoadedUrl());

		Host.pageLoaded(view, "file:///android_asset/world/");
		// The executor is drained first, then the looper runs one task at a time to show the
		// order.
		view.webView.jsExecutor.submit(() -> { }).get();
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Each held call is wrapped in setTimeout(...,0).
		assertEquals("javascript:setTimeout(function(){first()},0)", web(view).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("javascript:setTimeout(function(){second()},0)", web(view).getLastLoadedUrl());

		view.injectJavaScript("third()");
		Host.runJavaScript(view);
		// injectJavaScript sends the code as it is, with no wrapper.
		assertEquals("javascript:third()", web(view).getLastLoadedUrl());
	}

	@Test
	public void linksInTheWorld() throws Exception {
		final ArchitectView view = Host.startView();
		// An intent: link is handled by loading it in the view as http.
		assertTrue(Host.client(view).shouldOverrideUrlLoading(view.webView, "intent://example.org/x"));
		assertEquals("http://example.org/x", web(view).getLastLoadedUrl());

		assertTrue(Host.client(view).shouldOverrideUrlLoading(view.webView, "https://127.0.0.1:8123/w.html"));
		// https links also load in the view with the version header.
		assertEquals(BuildConfig.VERSION_NAME, web(view).getLastAdditionalHttpHeaders().get("architect-version"));

		// With no app for mailto the view does not take the link.
		assertFalse(Host.client(view).shouldOverrideUrlLoading(view.webView, "mailto:someone@example.org"));
		final Intent mail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:someone@example.org"));
		final ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new android.content.pm.ActivityInfo();
		mailApp.activityInfo.packageName = "org.example.mail";
		mailApp.activityInfo.name = "Mail";
		shadowOf(view.getContext().getPackageManager()).addResolveInfoForIntent(mail, mailApp);
		// Once an app answers the intent, the link is taken and that activity started.
		assertTrue(Host.client(view).shouldOverrideUrlLoading(view.webView, "mailto:someone@example.org"));
		assertEquals(mail.getData(), shadowOf((Activity) view.getContext()).getNextStartedActivity().getData());

		final WebResourceResponse js = Host.client(view).shouldInterceptRequest(view.webView, "architect://architect.js");
		assertTrue(new String(js.getData().readAllBytes(), StandardCharsets.UTF_8).contains("var AR"));
	}

	@Test
	public void engineOpensLinksInTheBrowserOrTheView() throws Exception {
		final ArchitectView view = Host.startView();
		view.callbackHandler.openInBrowser("http://127.0.0.1:8123/page.html", false);
		final Intent intent = shadowOf((Activity) view.getContext()).getNextStartedActivity();
		// false opens the link in BrowserActivity.
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		final BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		assertEquals("http://127.0.0.1:8123/page.html", lastUrlIn(browser));

		view.callbackHandler.openInBrowser("http://127.0.0.1:8123/world.html", true);
		// true loads the link in the view itself.
		assertEquals("http://127.0.0.1:8123/world.html", web(view).getLastLoadedUrl());
	}

	/**
	 * This assumes the browser's content holds one layout whose first child is the WebView.
	 */
	private static String lastUrlIn(final Activity activity) {
		final android.view.ViewGroup content = activity.findViewById(android.R.id.content);
		final android.view.ViewGroup layout = (android.view.ViewGroup) content.getChildAt(0);
		return shadowOf((android.webkit.WebView) layout.getChildAt(0)).getLastLoadedUrl();
	}

	private static Object worker(final PlatformBridge bridge) throws Exception {
		final Field field = PlatformBridge.class.getDeclaredField("worker");
		field.setAccessible(true);
		return field.get(bridge);
	}

	@Test
	public void asyncCallsReachTheEngineAsOneBatchBeforeASyncCall() throws Exception {
		final ActivityController<MainActivity> controller = Host.start();
		final ArchitectView view = Host.view(controller);
		final PlatformBridge bridge = (PlatformBridge) web(view).getJavascriptInterface("PlatformBridge");
		// While this lock is held the worker cannot send, so both async calls wait and go out as
		// one batch.
		synchronized (worker(bridge)) {
			bridge.callAsync("[1,2]");
			bridge.callAsync("{\"a\":3}");
		}
		// callSync first sends pending async calls: an array's items are spread and an object is
		// added as one item.
		assertEquals("[1,2,{\"a\":3}]", bridge.callSync("{}"));

		controller.get().finish();
		controller.pause();
		bridge.callAsync("[4]");
		// After finish and pause the bridge sends nothing and returns empty strings.
		assertEquals("", bridge.callSync("{}"));
		assertEquals("", bridge.callSyncImpl("{}"));
	}

	@Test
	public void jsonReachesEveryListenerAndBadJsonNone() {
		final ArchitectView view = Host.startView();
		final List<String> received = new ArrayList<>();
		view.addArchitectJavaScriptInterfaceListener(json -> received.add("1:" + json.optInt("n")));
		view.addArchitectJavaScriptInterfaceListener(json -> received.add("2:" + json.optInt("n")));
		// Valid JSON reaches every listener, while text that does not parse reaches none.
		view.callbackHandler.forwardJSONObject("{\"n\":7}");
		view.callbackHandler.forwardJSONObject("{not json");
		// Sorted so the check does not depend on which listener runs first.
		received.sort(null);
		assertEquals(List.of("1:7", "2:7"), received);
	}

	@Test
	public void debugInterfacesReachTheEngineUntilTheActivityFinishes() throws Exception {
		// This test takes its own capture, as the class has no EngineLog field.
		final EngineLog engine = EngineLog.capture();
		final ActivityController<MainActivity> controller = Host.start();
		final ArchitectView view = Host.view(controller);
		((DebugInterface) web(view).getJavascriptInterface("debugInterface")).printInterface("hello engine");
		((BenchmarkInterface) web(view).getJavascriptInterface("benchmarkInterface")).startFpsMeasure();
		((HtmlDrawableInterface) web(view).getJavascriptInterface("htmlDrawableInterface")).finishedLoading(5);
		assertTrue(engine.has("architect: hello engine"));
		assertTrue(engine.has("fps measure started"));
		assertTrue(engine.has("html drawable 5 finished loading"));

		controller.pause();
		// A plain pause keeps JavaScript on.
		assertTrue(view.webView.getSettings().getJavaScriptEnabled());
		controller.resume();
		controller.get().finish();
		controller.pause();
		// Only a pause after finish removes all four interfaces.
		for (final String name : new String[] { "debugInterface", "benchmarkInterface", "htmlDrawableInterface", "PlatformBridge" }) {
			assertNull(web(view).getJavascriptInterface(name));
		}
		assertFalse(view.webView.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void worldLoadedListenersHearOnceAndNotAfterAnError() throws Exception {
		final ArchitectView view = Host.startView();
		view.registerWorldLoadedListener(recorder);
		// Registering the same listener twice still yields one callback per event.
		view.registerWorldLoadedListener(recorder);
		view.load("world/index.html");
		Host.pageLoaded(view, "file:///android_asset/world/");
		assertEquals(List.of("loaded file:///android_asset/world/"), events);

		view.load("missing.html");
		Host.pageLoaded(view, "file:///android_asset/missing.html");
		// After the error, the finished page is not reported as loaded, so no third event appears.
		assertEquals(2, events.size());
	}

	@Test
	public void aSingleMessageIsPassedUnchangedAndTheBatchBufferFitsExactly() throws Exception {
		final ArchitectView view = Host.startView();
		final PlatformBridge bridge = (PlatformBridge) web(view).getJavascriptInterface("PlatformBridge");
		bridge.callAsync("[1]");
		// A single message is passed on unchanged, not wrapped in a batch.
		assertEquals("[1]", bridge.callSync("{}"));

		final Object worker = worker(bridge);
		synchronized (worker) {
			bridge.callAsync("[1,2]");
			bridge.callAsync("{}");
			bridge.callAsync("\"s\"");
		}
		assertEquals("[1,2,{},\"s\"]", bridge.callSync("{}"));
		final Field buffer = worker.getClass().getDeclaredField("batchBuffer");
		buffer.setAccessible(true);
		// The buffer is sized to the joined text exactly: two items, an object and a string make
		// 14 characters.
		assertEquals("[1,2,{},\"s\"]".length(), ((StringBuilder) buffer.get(worker)).capacity());
	}

	@Test
	public void utilRules() throws Exception {
		// For a repeated key the later value wins.
		assertEquals("2", ArchitectUtil.buildParamMap("a", "1", "a", "2").get("a"));
		try {
			// Keys and values must come in pairs, so an odd count throws.
			ArchitectUtil.buildParamMap("a", "1", "b");
			throw new AssertionError("odd count accepted");
		} catch (final IllegalArgumentException expected) {
		}
		assertTrue(ArchitectUtil.isLocalFileUrl(new URL("file:///android_asset/a.mp3")));
		// A file URL with a host is not local.
		assertFalse(ArchitectUtil.isLocalFileUrl(new URL("file://host/a.mp3")));
		assertFalse(ArchitectUtil.isLocalFileUrl(new URL("http://127.0.0.1/a.mp3")));
		// A file URL with an empty host counts as having no host.
		assertFalse(ArchitectUtil.hasHost(new URL("file:///a")));

		final Activity activity = Robolectric.buildActivity(Activity.class).get();
		// CRLF endings become \n, and the last line also ends with \n.
		assertEquals("first\nsecond\n", ArchitectUtil.readAssetText("crlf.txt", activity));
		// A missing asset gives an empty string and does not throw.
		assertEquals("", ArchitectUtil.readAssetText("missing.txt", activity));
	}
}
