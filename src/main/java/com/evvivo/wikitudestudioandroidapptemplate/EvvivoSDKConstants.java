package com.evvivo.wikitudestudioandroidapptemplate;

/**
 * Compile-time constant: callers inline the key, so changing it requires recompiling them.
 */
public class EvvivoSDKConstants {
	/**
	 * place your evvivo sdk license key into this variable
	 */
	protected static final String EVVIVO_SDK_KEY = "YOUR_EVVIVO_SDK_KEY"; //$NON-NLS-1$
}
