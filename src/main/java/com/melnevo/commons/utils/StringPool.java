package com.melnevo.commons.utils;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * A global pool of strings, so that equal strings kept in memory for a long time (such as uniform
 * paths) share one instance. Pooled strings that are no longer referenced elsewhere can be garbage
 * collected.
 */
public class StringPool {

	/** The interner holding the pooled strings weakly. */
	private static final Interner<String> POOL = Interners.newWeakInterner();

	private StringPool() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the pooled instance equal to the given string, adding the string if none is pooled yet. */
	public static String intern(String string) {
		return POOL.intern(string);
	}
}
