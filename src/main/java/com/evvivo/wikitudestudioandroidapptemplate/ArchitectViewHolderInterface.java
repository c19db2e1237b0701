package com.evvivo.wikitudestudioandroidapptemplate;

/**
 * The layout from getContentViewId must contain the view whose id getArchitectViewId returns.
 */
public interface ArchitectViewHolderInterface {
	/**
	 * Interface field, so implicitly public static final; 50 * 1000 = 50,000 meters, an int that
	 * widens to float.
	 */
	int CULLING_DISTANCE_DEFAULT_METERS = 50 * 1000; // 50km

	/**
	 * implement this method to return the path to your world within the
	 * assets-folder, e.g. "SampleWorld/index.html"
	 * 
	 * @return architect world path (within assets folder)
	 */
	String getARchitectWorldPath();

	/**
	 * defines the layout to be inflated, which has to contain the architect
	 * view
	 * 
	 * @return the layout-id to be inflated, e.g R.layout.architectview
	 */
	int getContentViewId();

	/**
	 * returns the id of the architect view (see the R.id, e.g.
	 * R.id.architectView)
	 * 
	 * @return the id of the architect view, e.g. R.id.architectView
	 */
	int getArchitectViewId();

	/**
	 * return the SDK license key
	 * 
	 * @return evvivo sdk key
	 */
	String getEvvivoSDKLicenseKey();

	/**
	 * @return the initial geo-culling distance. setting the culling distance
	 *         sufficient high will show all poi immediately.
	 */
	float getInitialCullingDistanceMeters();
}
