/*
 * Inflates a layout holding an ArchitectView, starts it with a configuration carrying the licence
 * key, loads the world once creation is done, and forwards each lifecycle callback to the view.
 * The getters below implement ArchitectViewHolderInterface and choose the layout, view id, world
 * path, key and culling distance.
 */
package com.evvivo.wikitudestudioandroidapptemplate;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.evvivo.architect.ArchitectStartupConfiguration;
import com.evvivo.architect.ArchitectView;

import java.io.IOException;

/**
 * The template's activity: shows the world of the assets folder in an ArchitectView.
 */
public class MainActivity extends Activity implements ArchitectViewHolderInterface {

	private static final String TAG = MainActivity.class.getSimpleName();

	protected ArchitectView architectView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(this.getContentViewId());
		// The layout must hold a view of this id that is an ArchitectView, or the next calls fail.
		this.architectView = this.findViewById(this.getArchitectViewId());

		final ArchitectStartupConfiguration config = new ArchitectStartupConfiguration();
		config.setLicenseKey(this.getEvvivoSDKLicenseKey());
		// Must precede load and setCullingDistance, which use the parts this call builds.
		this.architectView.onCreate(config);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		try {
			// A failed load is only logged, and the culling distance is still set.
			this.architectView.load(this.getARchitectWorldPath());
		} catch (final IOException e) {
			Log.e(TAG, "Cannot load the world: " + e.getMessage());
		}
		this.architectView.setCullingDistance(this.getInitialCullingDistanceMeters());
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.architectView.onResume();
	}

	@Override
	protected void onPause() {
		// The view pauses before the activity's own onPause, and it is destroyed before
		// super.onDestroy.
		this.architectView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		this.architectView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		this.architectView.onLowMemory();
	}

	@Override
	public String getARchitectWorldPath() {
		return "world/index.html";
	}

	@Override
	public int getContentViewId() {
		return R.layout.architectview;
	}

	@Override
	public int getArchitectViewId() {
		return R.id.architectView;
	}

	@Override
	public String getEvvivoSDKLicenseKey() {
		return EvvivoSDKConstants.EVVIVO_SDK_KEY;
	}

	@Override
	public float getInitialCullingDistanceMeters() {
		return CULLING_DISTANCE_DEFAULT_METERS;
	}
}
