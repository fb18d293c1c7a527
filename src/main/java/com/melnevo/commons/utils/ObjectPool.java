package com.melnevo.commons.utils;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * A pool of equal immutable objects, so that equal objects kept in memory for a long time share one instance, as
 * {@link StringPool} does for strings. Pooled objects that are no longer referenced elsewhere can be garbage
 * collected.
 *
 * @param <T> the type of the pooled objects, which must implement {@code equals} and {@code hashCode}
 */
public class ObjectPool<T> {

	/** The interner holding the pooled objects weakly. */
	private final Interner<T> pool = Interners.newWeakInterner();

	/** Returns the pooled instance equal to the given object, adding the object if none is pooled yet. */
	public T intern(T object) {
		return pool.intern(object);
	}
}
