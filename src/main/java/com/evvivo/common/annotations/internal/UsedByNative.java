package com.evvivo.common.annotations.internal;

/**
 * Marks a member that native code looks up by name, so it must not be renamed.
 */
public @interface UsedByNative {
}
