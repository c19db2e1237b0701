/*
 * Each test calls CallbackHandler and renderer methods directly, then checks the drawable web
 * views through Robolectric shadows and the text recorded in the engine log. Drawable web views
 * are looked up by a view id equal to the engine's renderer id. Colours arrive as "#RRGGBBAA" and
 * are reordered to Android's ARGB.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.rendering.internal.Renderable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 14 to 17: HTML drawables, text textures, screen capture and the render fan-out, with the
 * test in the engine's and the GL thread's place.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

	/**
	 * JUnit makes a new instance per test method, so each test gets its own log, view and
	 * renderer.
	 */
	private final EngineLog engine = EngineLog.capture();
	private final ArchitectView view = Host.startView();
	private final CallbackHandler engineCalls = view.callbackHandler;
	private final RenderExtension renderer = view.renderingManager.provideRenderExtension();

	private HtmlRenderManager.DrawableWebView drawable(final long id) {
		return view.findViewById((int) id);
	}

	/** the web view's provider sizes the view, then it draws */
	private static void drawFrame(final HtmlRenderManager.DrawableWebView drawable, final int width, final int height) {
		drawable.onSizeChanged(width, height, 0, 0);
		drawable.draw(new Canvas());
	}

	@Test
	public void htmlDrawableRendersToTheEngine() {
		engineCalls.createHtmlRendererWithHtml(11, "<p>hi</p>", 64, 32, "#11223344");
		final HtmlRenderManager.DrawableWebView drawable = drawable(11);
		assertEquals(64, drawable.getLayoutParams().width);
		assertEquals(32, drawable.getLayoutParams().height);
		// "#11223344" reads as RRGGBBAA, so the alpha 0x44 moves to the front: 0x44112233.
		assertEquals(0x44112233, shadowOf(drawable).getBackgroundColor());
		assertEquals("file:///android_asset/", shadowOf(drawable).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("<p>hi</p>", shadowOf(drawable).getLastLoadDataWithBaseURL().data);

		engineCalls.evaluateJsOnHtmlRenderer(11, "go()");
		// Evaluating JavaScript loads it as a "javascript:" URL in the drawable.
		assertEquals("javascript:go()", shadowOf(drawable).getLastLoadedUrl());
		engineCalls.callHtmlRendererSetBackgroundColor(11, "#AABBCCDD");
		assertEquals(0xDDAABBCC, shadowOf(drawable).getBackgroundColor());
		engineCalls.setHtmlRendererViewportSize(11, 128, 64);
		assertEquals(128, drawable.getLayoutParams().width);

		// While hidden, drawing sends no texture; a transformation update shows the drawable again
		// and the next draw reports its 128x64 texture.
		engineCalls.setHtmlRendererHidden(11);
		drawFrame(drawable, 128, 64);
		assertFalse(engine.has("html drawable 11 texture"));
		engineCalls.updateHtmlRendererTransformation(11, new float[16]);
		drawFrame(drawable, 128, 64);
		assertTrue(engine.has("html drawable 11 texture 128x64 offsetY=32"));

		// Load, error and navigation events of the drawable's client are reported to the engine,
		// and loading is not overridden.
		shadowOf(drawable).getWebViewClient().onPageFinished(drawable, "about:blank");
		shadowOf(drawable).getWebViewClient().onReceivedError(drawable, -2, "no network", "http://127.0.0.1:8123/");
		assertFalse(shadowOf(drawable).getWebViewClient().shouldOverrideUrlLoading(drawable, "http://127.0.0.1:8123/next"));
		assertTrue(engine.has("html drawable 11 finished loading"));
		assertTrue(engine.has("html drawable 11 error: no network"));
		assertTrue(engine.has("html drawable 11 goes to http://127.0.0.1:8123/next"));

		// Creating from a URI for an id in use replaces the view with a new one; destroying it
		// leaves no view under the id.
		engineCalls.createHtmlRendererWithUri(11, "http://127.0.0.1:8123/d.html", 10, 10, null);
		assertNotSame(drawable, drawable(11));
		assertEquals("http://127.0.0.1:8123/d.html", shadowOf(drawable(11)).getLastLoadedUrl());
		engineCalls.destroyHtmlRenderer(11);
		assertNull(drawable(11));
	}

	@Test
	public void colourIsReorderedAndShortValuesAreTransparent() {
		engineCalls.createHtmlRendererWithUri(1, "about:blank", 10, 10, "#123456");
		// "#123456" has no alpha pair and null has no colour, and both give transparent;
		// "#FF000080" gives 0x80FF0000.
		assertEquals(Color.TRANSPARENT, shadowOf(drawable(1)).getBackgroundColor());
		engineCalls.createHtmlRendererWithHtml(2, "", 10, 10, null);
		assertEquals(Color.TRANSPARENT, shadowOf(drawable(2)).getBackgroundColor());
		engineCalls.createHtmlRendererWithUri(3, "about:blank", 10, 10, "#FF000080");
		assertEquals(0x80FF0000, shadowOf(drawable(3)).getBackgroundColor());
	}

	@Test
	public void createWithHtmlReusesTheRendererAndTakesTheHttpWorldsFolder() {
		// HTML content takes as base the folder of the world page last loaded over http or https:
		// ".../dir/world.html" gives ".../dir/".
		Host.pageLoaded(view, "http://127.0.0.1:8123/dir/world.html");
		engineCalls.createHtmlRendererWithHtml(5, "one", 10, 10, null);
		final HtmlRenderManager.DrawableWebView first = drawable(5);
		// A second create from HTML for the same id keeps the view and loads the new content into
		// it.
		engineCalls.createHtmlRendererWithHtml(5, "two", 20, 20, null);
		assertSame(first, drawable(5));
		assertEquals("two", shadowOf(first).getLastLoadDataWithBaseURL().data);
		assertEquals("http://127.0.0.1:8123/dir/", shadowOf(first).getLastLoadDataWithBaseURL().baseUrl);
		Host.pageLoaded(view, "https://127.0.0.1:8123/secure/world.html");
		engineCalls.createHtmlRendererWithHtml(5, "three", 20, 20, null);
		assertEquals("https://127.0.0.1:8123/secure/", shadowOf(first).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void navigationIsFreeUntilTheFirstLoadThenTheEngineDecides() {
		engineCalls.createHtmlRendererWithHtml(6, "", 10, 10, null);
		final HtmlRenderManager.DrawableWebView drawable = drawable(6);
		// Before the first page finishes, navigation is neither overridden nor reported.
		assertFalse(shadowOf(drawable).getWebViewClient().shouldOverrideUrlLoading(drawable, "http://127.0.0.1:8123/a"));
		assertFalse(engine.has("goes to http://127.0.0.1:8123/a"));
		shadowOf(drawable).getWebViewClient().onPageFinished(drawable, "about:blank");
		shadowOf(drawable).getWebViewClient().shouldOverrideUrlLoading(drawable, "http://127.0.0.1:8123/b");
		assertTrue(engine.has("html drawable 6 goes to http://127.0.0.1:8123/b: allowed"));
		// Loading new data starts over, so the next navigation again goes unreported.
		drawable.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
		shadowOf(drawable).getWebViewClient().shouldOverrideUrlLoading(drawable, "http://127.0.0.1:8123/c");
		assertFalse(engine.has("goes to http://127.0.0.1:8123/c"));
	}

	private static int[] render(final String text, final int style, final byte[] pixels) {
		final ByteBuffer buffer = ByteBuffer.wrap(pixels);
		final int size = ArchitectUtil.renderTextToBuffer(text, new StyleOptionsFont(style, 0xFF0000FF, 0), buffer);
		// The result packs the width in the low 16 bits and the height in the high bits: width
		// 200, height 40 gives 40 << 16 | 200.
		return new int[] { size & 0xFFFF, size >> 16 };
	}

	@Test
	public void textIsRenderedRedOnTransparent() {
		final byte[] pixels = new byte[256 * 256 * 4];
		// Font colour 0xFF0000FF is RRGGBBAA for opaque red, so the texture holds pure red and no
		// green or blue, with the last pixel left transparent.
		final int size = engineCalls.createTextBitmapAsByteArray("Hello", new StyleOptionsFont(1, 0xFF0000FF, 0), ByteBuffer.wrap(pixels));
		assertTrue((size & 0xFFFF) > 0 && (size & 0xFFFF) <= 256 && size >> 16 > 0);
		final Bitmap texture = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		texture.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
		final int[] colours = new int[256 * 256];
		texture.getPixels(colours, 0, 256, 0, 0, 256, 256);
		assertTrue(Arrays.stream(colours).anyMatch(colour -> colour == Color.RED));
		assertTrue(Arrays.stream(colours).allMatch(colour -> Color.green(colour) == 0 && Color.blue(colour) == 0));
		assertEquals(Color.TRANSPARENT, colours[colours.length - 1]);
		// Without a style the size returned is 0.
		assertEquals(0, engineCalls.createTextBitmapAsByteArray("Hello", null, ByteBuffer.wrap(pixels)));
	}

	@Test
	public void textFitsInto256PixelsInItsStyle() {
		final byte[] regularPixels = new byte[256 * 256 * 4];
		final byte[] italicPixels = new byte[256 * 256 * 4];
		final int[] regular = render("Hello", 0, regularPixels);
		final int[] bold = render("Hello", 1, new byte[256 * 256 * 4]);
		render("Hello", 2, italicPixels);
		// Bold text is wider than regular, and italic changes the pixels.
		assertTrue(bold[0] > regular[0]);
		assertFalse(Arrays.equals(regularPixels, italicPixels));
		final int[] longText = render("Hello, this line is far too long for one texture", 0, new byte[256 * 256 * 4]);
		// Too long a line is kept within 256 pixels and comes out less tall than "Hello", as it is
		// shrunk to fit.
		assertTrue(longText[0] <= 256 && longText[0] > 200);
		assertTrue(longText[1] < regular[1]);

		final StyleOptionsFont style = new StyleOptionsFont(0, 0x11223344, 0xAABBCCDD);
		assertEquals(0x44112233, style.getFontColor());
		assertEquals(0xDDAABBCC, style.getBackgroundColor());
	}

	@Test
	public void captureComesWithTheNextFrameOnceTheViewHasASize() {
		final List<Bitmap> captured = new ArrayList<>();
		// With a zero-size view no bitmap is made; the second request replaces the first, since
		// only the callback that adds real bitmaps fires.
		view.layout(0, 0, 0, 0);
		view.captureScreen(bitmap -> captured.add(null));
		view.captureScreen(captured::add);
		renderer.onDrawFrame(null);
		assertTrue(captured.isEmpty());
		view.layout(0, 0, 40, 30);
		// Once the view has a size, the next frame delivers one 40x30 bitmap and a further frame
		// delivers none.
		renderer.onDrawFrame(null);
		assertEquals(1, captured.size());
		assertEquals(40, captured.get(0).getWidth());
		assertEquals(30, captured.get(0).getHeight());
		renderer.onDrawFrame(null);
		assertEquals(1, captured.size());
	}

	@Test
	public void rendererHandsEveryCallToEveryRenderable() {
		final List<String> calls = new ArrayList<>();
		// Added after the video manager and screen capturer, it still receives each callback in
		// the order the renderer got it.
		view.renderingManager.addRenderable(new Renderable() {
			@Override
			public void onUpdate() {
				calls.add("update");
			}

			@Override
			public void onDrawFrame() {
				calls.add("frame");
			}

			@Override
			public void onSurfaceCreated() {
				calls.add("created");
			}

			@Override
			public void onSurfaceChanged(final int width, final int height) {
				calls.add("changed " + width + "x" + height);
			}
		});
		final List<Bitmap> captured = new ArrayList<>();
		view.captureScreen(captured::add);
		// The video is created before the surface exists; the log shows it loaded once the render
		// callbacks ran.
		engineCalls.createVideoTexture(8, "http://127.0.0.1:8123/v.mp4");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 40, 30);
		renderer.onDrawFrame(null);
		renderer.onUpdate();
		assertEquals(List.of("created", "changed 40x30", "frame", "update"), calls);
		assertTrue(engine.has("video loaded id=8"));
		assertEquals(1, captured.size());
	}
}
