package com.evvivo.common.annotations.internal;

/**
 * Marks a type or member that apps may use.
 */
public @interface PublicApi {
}
