package org.solmerio.lib.commons.collections;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import org.jspecify.annotations.Nullable;

/**
 * A one-to-one map between first and second values that can be looked up in both directions.
 *
 * @param <S>
 *            type of the first values.
 * @param <T>
 *            type of the second values.
 */
public class BidirectionalMap<S, T> {

	/** The mapping from first to second values. */
	private final BiMap<S, T> firstToSecond = HashBiMap.create();

	/**
	 * Stores the mapping. Existing mappings of either value are replaced, so the map stays one-to-one.
	 */
	public void put(S first, T second) {
		firstToSecond.forcePut(first, second);
	}

	/** Returns the first value mapped to the second value, or null. */
	public @Nullable S getFirst(T second) {
		return firstToSecond.inverse().get(second);
	}

	/** Returns the second value mapped to the first value, or null. */
	public @Nullable T getSecond(S first) {
		return firstToSecond.get(first);
	}

	/** Returns whether the first value is mapped. */
	public boolean containsFirst(S first) {
		return firstToSecond.containsKey(first);
	}

	/** Returns whether the second value is mapped. */
	public boolean containsSecond(T second) {
		return firstToSecond.containsValue(second);
	}
}
