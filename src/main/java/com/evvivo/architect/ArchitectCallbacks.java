package com.evvivo.architect;

/**
 * Event callbacks
 * 
 *
 */
interface ArchitectCallbacks {

	/**
	 * jumps to onEvent
	 * 
	 * @param eventString
	 *            event string
	 */
	public void onEvent(final String eventString);

	/**
	 * jumps to onEventWithText
	 * 
	 * @param eventString
	 *            event string
	 * @param valueType
	 *            value type
	 * @param value
	 *            text
	 */
	public void onEventWithText(final String eventString, final int valueType, final String value);

	/**
	 * jumps to onEventWithCoords
	 * 
	 * @param eventString
	 *            event string
	 * @param coordX
	 *            x coordinate
	 * @param coordY
	 *            y coordinate
	 */
	public void onEventWithCoords(final String eventString, final int coordX, final int coordY);

	/**
	 * jumps to onEventWithRange
	 * @param eventString
	 *            event string
	 * @param unused
	 *            first number
	 * @param value
	 *            value
	 */
	public void onEventWithRange(final String eventString, final int unused, final int value);
}
