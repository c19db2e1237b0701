package com.evvivo.architect;

/**
 * Manages native views identified by instance hash ids through attach, update and dispose. For a
 * given id, attachNativeView comes first and disposeNativeView last. The text, state and resume
 * calls apply only to an attached view. After disposeNativeView, an id has no reserved resources
 * left.
 */
interface NativeViewApi extends Lifecycle {

	/**
	 * attach a generic native view
	 * 
	 * @param instanceHashCode
	 *            generic view instance hash (id)
	 */
	public void attachNativeView(long instanceHashCode);

	/**
	 * sets the value of a generic native view
	 * 
	 * @param instanceHashCode
	 *            generic view instance hash (id)
	 * @param value
	 *            value to set
	 */
	public void setNativeViewText(long instanceHashCode, String value);

	/**
	 * sets the visibility state of a generic native view
	 * 
	 * @param instanceHashCode
	 *            generic view instance hash (id)
	 * @param visibility
	 *            visibility state
	 */
	public void setNativeViewState(long instanceHashCode, int visibility);

	/**
	 * detach a generic native view
	 * 
	 * @param instanceHashCode
	 *            generic view instance hash (id)
	 */
	public void detachNativeView(long instanceHashCode);

	/**
	 * start or resume a generic native view
	 * 
	 * @param instanceHashCode
	 *            generic view instance hash (id)
	 */
	public void resumeNativeView(long instanceHashCode);

	/**
	 * free resources reserved for the native view
	 * 
	 * @param instanceHashCode
	 *            generic view instance hash (id)
	 */
	public void disposeNativeView(long instanceHashCode);
}
