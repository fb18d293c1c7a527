package org.solmerio.lib.commons.cache4j.backend;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Strategies deciding which values a cache keeps. */
public enum ECachingStrategy {

	/** Keeps every value for the lifetime of the cache. */
	UNLIMITED;

	/**
	 * Creates a new, empty backend for this strategy.
	 *
	 * @param maxSize
	 *            the maximum number of entries for strategies that limit the size; ignored by {@link #UNLIMITED}.
	 */
	public <K, V> ICacheBackend<K, V> getBackend(int maxSize) {
		return new MapBackend<>();
	}

	/** Backend storing all entries in a {@link HashMap}. */
	private static class MapBackend<K, V> implements ICacheBackend<K, V> {

		/** The stored entries. */
		private final Map<K, @Nullable V> entries = new HashMap<>();

		@Override
		public boolean containsKey(K key) {
			return entries.containsKey(key);
		}

		@Override
		public @Nullable V retrieve(K key) {
			return entries.get(key);
		}

		@Override
		public void store(K key, @Nullable V value) {
			entries.put(key, value);
		}

		@Override
		public ICacheBackend<K, V> createEmptyBackend() {
			return new MapBackend<>();
		}
	}
}
