package org.solmerio.engine.persistence.store.hist;

import org.jspecify.annotations.Nullable;

/**
 * Base class for stores that keep the history of their values. A removal is recorded as the deletion value, an empty
 * byte array, so that reads at a timestamp after the removal see no value while older timestamps still see the old one.
 * The deletion value cannot be mistaken for a serialized object, which always starts with a stream header.
 */
public abstract class HistorizingStoreBase {

	/** Returns whether the given stored value records a removal. */
	public static boolean isDeletionValue(byte @Nullable [] value) {
		return value != null && value.length == 0;
	}
}
