package com.evvivo.architect;

import android.content.Context;

/**
 * Base of the objects registered on the web view for the world's JavaScript, each under its
 * interface name.
 */
abstract class ArchitectInterface {

	ArchitectInterface(final Context context) {
	}

	/**
	 * The name under which the world's JavaScript reaches this object.
	 */
	abstract String getInterfaceName();
}
