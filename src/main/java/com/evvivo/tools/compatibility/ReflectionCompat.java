package com.evvivo.tools.compatibility;

import android.util.Log;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

/**
 * Calls methods that only some platform versions have.
 */
public final class ReflectionCompat {

	private static final String TAG = ReflectionCompat.class.getSimpleName();

	private ReflectionCompat() {
	}

	/**
	 * Calls the public method of that name whose parameters take the given arguments, and does
	 * nothing when the target has none.
	 */
	public static void invokeIfAvailable(final Object target, final String method, final Object... args) {
		// getMethods includes inherited public methods, in no set order; the first accepting
		// overload is called.
		for (final Method candidate : target.getClass().getMethods()) {
			if (candidate.getName().equals(method) && accepts(candidate.getParameterTypes(), args)) {
				try {
					candidate.invoke(target, args);
				} catch (final Exception e) {
					Log.w(TAG, method + " failed: " + e.getMessage());
				}
				// Returns after the first match, even when its call failed.
				return;
			}
		}
	}

	private static boolean accepts(final Class<?>[] types, final Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			// a primitive parameter takes its boxed type
			final Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
			// A null argument fits any parameter but a primitive one.
			if (args[i] != null ? !type.isInstance(args[i]) : types[i].isPrimitive()) {
				return false;
			}
		}
		return true;
	}
}
