package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.evvivo.architect.abstraction.video.VideoObject;
import com.evvivo.tools.activities.MediaPlayerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Architect utility class.
 */
public class ArchitectUtil {

	/** assets prefix */
	public static final String ANDROID_ASSET_PREFIX = "/android_asset/";

	/** architect.js */
	private static final String ARCHITECT_JS_FILE = "architect.js";

	/** URL base prefix */
	private static String assetsPrefix = "/assets/";

	/** POIs list images key **/
	public static final String POIS_LIST_IMAGES = "PoisListImages";

	/**
	 * One shared 256x256 bitmap, cleared and reused for each render. The garbage collector may
	 * drop it under memory pressure.
	 */
	private static SoftReference<Bitmap> cachedBitmap = new SoftReference<Bitmap>(null);

	/**
	 * Checks if the native byte order is big endian.
	 */
	public static boolean isBigEndian() {
		return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
	}

	/**
	 * read assets
	 * 
	 * @param name
	 *            filename with path
	 * @param context
	 *            context
	 * @return content or empty string
	 */
	public static String readAssetText(final String name, final Context context) {
		// On any read error the partial content is discarded and "" is returned.
		final StringBuffer sb = new StringBuffer();
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(name);
			final BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String read = br.readLine();
			while (read != null) {
				sb.append(read);
				// Every line, including the last one, ends with "\n", whatever the file's own line
				// endings are.
				sb.append("\n");
				read = br.readLine();
			}
		} catch (final IOException ignored) {
			sb.setLength(0);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (final IOException ignored) {
				}
			}
		}
		return sb.toString();
	}

	/**
	 * open architect.js
	 * 
	 * @param context
	 *            context
	 * @return architect.js input stream or null if not found
	 */
	public static InputStream openArchitectJs(final Context context) {
		return context.getClass().getResourceAsStream(assetsPrefix + ARCHITECT_JS_FILE);
	}

	/**
	 * renders text to buffer
	 * 
	 * @param text
	 *            text to render
	 * @param styleOptions
	 *            font style
	 * @param bb
	 *            output buffer
	 * @return 0 if no style is given, else the width in pixels in the lower 16 bits and the height in pixels in the upper bits
	 */
	public static int renderTextToBuffer(final String text, final StyleOptionsFont styleOptions, final ByteBuffer bb) {
		// The text is rendered into a fixed 256x256 ARGB_8888 bitmap, which is then copied into
		// bb. bb needs room for 256*256*4 bytes.
		if (styleOptions == null) {
			return 0;
		}
		// Create text paint
		final Paint fontPaint = new Paint();
		fontPaint.setColor(styleOptions.getFontColor());
		fontPaint.setAntiAlias(true);
		fontPaint.setTextAlign(Paint.Align.LEFT);
		// Measuring at size 100 lets the fitting size be computed proportionally: 256 px * 100 =
		// 25600.
		fontPaint.setTextSize(100.0f); // reference size for measuring

		switch(styleOptions.getFontStyle()) {
		case 1:
			fontPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			break;

		case 2:
			fontPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
			fontPaint.setTextSkewX(-0.25f);
			break;
		}

		// estimate font size so that the text fits into 256 pixels, then shrink until it does
		int fontSize = (int) Math.min(60.0f, 25600.0f / fontPaint.measureText(text));
		fontPaint.setTextSize(fontSize);
		int textWidth = (int) fontPaint.measureText(text);
		// The width can still exceed 256 if the size reaches 0. The height is never clipped to
		// 256.
		while (fontSize > 0 && textWidth > 256) {
			fontSize--;
			fontPaint.setTextSize(fontSize);
			textWidth = (int) fontPaint.measureText(text);
		}

		final int baseLinePos = (int) Math.ceil(-fontPaint.ascent());
		final int descent = (int) Math.ceil(fontPaint.descent());
		final int textHeight = baseLinePos + descent;

		final Paint fillPaint = new Paint();
		fillPaint.setColor(styleOptions.getBackgroundColor());
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);

		// Rendering is serialized on the class because every call draws into the one shared
		// bitmap.
		synchronized (ArchitectUtil.class) {
			Bitmap cacheBitmap = cachedBitmap.get();
			final Canvas bitmapCanvas;
			// Create bitmap
			if (cacheBitmap == null) {
				cacheBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
				bitmapCanvas = new Canvas(cacheBitmap);
				cachedBitmap = new SoftReference<Bitmap>(cacheBitmap);
			} else {
				bitmapCanvas = new Canvas(cacheBitmap);
				bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			}
			// draw text to bitmap
			bitmapCanvas.setDensity(Bitmap.DENSITY_NONE);
			// The whole bitmap is filled with the background color, not just the area behind the
			// text.
			bitmapCanvas.drawRect(bitmapCanvas.getClipBounds(), fillPaint);
			bitmapCanvas.drawText(text, 0.0f, baseLinePos, fontPaint);

			// save bitmap to bb
			cacheBitmap.copyPixelsToBuffer(bb);

			// Write true width and height to returnvalue
			return textWidth + (textHeight << 16);
		}
	}

	public static void startVideoActivity(final Activity context, final VideoObject vid, final int playTimes) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context, MediaPlayerActivity.class);
				intent.putExtra("mediaId", vid.getId());
				intent.putExtra("mediaUri", vid.getSource());
				intent.putExtra("mediatype", "video");
				intent.putExtra("mediaPlayTimes", playTimes);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Checks if the content of the display is rotated.
	 *
	 * @param context
	 *            The context (e.g. of the Activity) as needed for access to system services.
	 * @return <code>true</code> if display is rotated.
	 */
	public static boolean isDisplayRotated(final Context context) {

		final WindowManager windowService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowService.getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();

		final int rotation = display.getRotation();
		display.getMetrics(metrics);
		// Landscape metrics combined with a 90° or 270° rotation give false. Portrait with 90° or
		// 270° gives true. 0° or 180° gives true when the metrics are landscape.
		boolean landscape = (metrics.widthPixels > metrics.heightPixels);

		// Surface.ROTATION_90 or Surface.ROTATION_270 means a sideways screen
		boolean sideways = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);

		// Rotated if the current aspect does not match the rotation
		return landscape ^ sideways;
	}

	/**
	 * Checks if the given URL expresses a local file.
	 *
	 * @param url The URL to check for locality.
	 * @return True if the URL is local, i.e. the "file" protocol (scheme) is used and the URL has no host.
	 */
	public static boolean isLocalFileUrl(final URL url) {
		return "file".equalsIgnoreCase(url.getProtocol()) && !hasHost(url);
	}

	/**
	 * Checks if the given URL has a host entry.
	 *
	 * @param url The URL to check.
	 * @return True if the URL has a host part, else false.
	 */
	public static boolean hasHost(final URL url) {
		final String host = url.getHost();
		return host != null && !"".equals(host);
	}

	public static int dpToPx(final Context context, final int dp) {
		// px = dp * (dpi / 160)
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

    /**
     * Creates a map from key/value pairs given as (key,value,key,value,...)
     * @param params Map parameters sets (multiple key/value tuples)
     * @throws IllegalArgumentException if the number of parameters is odd
     */
	public static Map<String, String> buildParamMap(final String... params) {
		// With duplicate keys, the later value wins.
		if (params.length % 2 != 0) {
			throw new IllegalArgumentException("Number of string parameters must be even");
		}
		final Map<String, String> parameterMap = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			parameterMap.put(params[i], params[i + 1]);
		}
		return parameterMap;
	}
}
