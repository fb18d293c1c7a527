package com.melnevo.core.index;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * {@link IndexCache} can be used like a map from keys of type {@link KEY_TYPE} to objects of type {@link CACHED_TYPE}.
 * The actual data is loaded on demand and stored in a cache for the given key. The actual loading is done using the
 * provided functions for loading single or multiple items, and the loaded objects are mapped to the cached type. The
 * mapping is necessary as the type of data one wants to fetch differs from the type that is actually cached.
 *
 * Furthermore, the cache can optionally be pre-loaded with the values for a list of keys.
 *
 *
 * @param <KEY_TYPE> The type of the key. It must provide a proper implementation of {@link Object#equals} or the
 *     caching and loading can fail.
 * @param <INDEX_TYPE> Type of the object loaded from the project index.
 * @param <CACHED_TYPE> Type of object that is actually cached.
 *
 * @see IndexCache#IndexCache(List, FunctionWithException, FunctionWithException, FunctionWithException)
 * @see IndexCache#loadValues to pre-initialize the cache.
 *
 */
public class IndexCache<KEY_TYPE, INDEX_TYPE, CACHED_TYPE> {

	/**
	 * The caffeine cache. It stores objects of type {@link CACHED_TYPE} to allow for null values, we wrap it into
	 * {@link Optional}. An empty optional is thus stored for a nonexistent value.
	 */
	protected final Cache<KEY_TYPE, @NonNull Optional<@Nullable CACHED_TYPE>> cache;

	/** Function that maps a {@link INDEX_TYPE} from the index to the actually cached type {@link CACHED_TYPE}. **/
	protected final FunctionWithException<@NonNull INDEX_TYPE, @NonNull CACHED_TYPE, StorageException> mapper;

	/** Function that is used to load a single key. */
	private final FunctionWithException<KEY_TYPE, INDEX_TYPE, StorageException> getSingleItem;

	/** Function that is used to load multiple keys at once. */
	private final FunctionWithException<List<KEY_TYPE>, List<INDEX_TYPE>, StorageException> getMultipleItems;

	/**
	 * Create a new cache and preload values for the given keys.
	 *
	 * @param keysToPreload List of keys whose values are loaded into the cache right away.
	 * @param mapper Function that maps a {@link INDEX_TYPE} from the index to the actually cached type
	 *               {@link CACHED_TYPE}.
	 * @param getSingleItem Function that is used to load a single key. For a key that does not have a value, the
	 *                      function should return {@code null}.
	 * @param getMultipleItems Function that is used to load multiple keys at once. For keys that do not have
	 *                         values, the function should return {@code null}. We further assume the position of the
	 *                         elements in the key and value list match.
	 *                      <br>IMPORTANT: The size of the passed key and returned value lists must match or an
	 *                      {@link AssertionError} will be thrown.
	 */
	public IndexCache(List<KEY_TYPE> keysToPreload,
			FunctionWithException<INDEX_TYPE, CACHED_TYPE, StorageException> mapper,
			FunctionWithException<KEY_TYPE, INDEX_TYPE, StorageException> getSingleItem,
			FunctionWithException<List<KEY_TYPE>, List<INDEX_TYPE>, StorageException> getMultipleItems)
			throws StorageException {
		// presize the cache for the preloaded keys
		this(cache -> cache.initialCapacity(keysToPreload.size()), mapper, getSingleItem, getMultipleItems);
		// Runs after the delegating constructor has built the cache, so the preloaded values land
		// in the cache.
		loadValues(keysToPreload);
	}

	/**
	 * The operator configures the Caffeine builder, for example size limits or stats; the cache is
	 * built from whatever it returns.
	 */
	public IndexCache(UnaryOperator<Caffeine<KEY_TYPE, Optional<CACHED_TYPE>>> cacheConfiguration,
			FunctionWithException<INDEX_TYPE, CACHED_TYPE, StorageException> mapper,
			FunctionWithException<KEY_TYPE, INDEX_TYPE, StorageException> getSingleItem,
			FunctionWithException<List<KEY_TYPE>, List<INDEX_TYPE>, StorageException> getMultipleItems) {
		this.mapper = mapper;
		this.getSingleItem = getSingleItem;
		this.getMultipleItems = getMultipleItems;
		// construct a cache with the given configuration
		@SuppressWarnings("unchecked")
		Caffeine<KEY_TYPE, Optional<CACHED_TYPE>> cacheBuilder = (Caffeine<KEY_TYPE, Optional<CACHED_TYPE>>) (Caffeine<?, ?>) Caffeine.newBuilder();
		// Stats are only recorded if the configuration enables them; otherwise getCacheStats
		// returns empty counts.
		cache = cacheConfiguration.apply(cacheBuilder).build();
	}

	/** Load a value from the project index, apply the mapper, and return it. */
	private Optional<CACHED_TYPE> loadSingleItem(KEY_TYPE key) throws UncheckedStorageException {
		try {
			// A null from getSingleItem is cached as an empty Optional, so a missing key is not
			// reloaded on every call.
			return mapToCacheValue(getSingleItem.apply(key));
		} catch (StorageException e) {
			// caffeine does not provide a way to allow a checked exception in its loading method,
			// only an unchecked exception can be used instead
			throw new UncheckedStorageException(e);
		}
	}

	/**
	 * Load multiple values from the project index, apply the required mappings, and return the keys with their values.
	 */
	private Map<KEY_TYPE, Optional<CACHED_TYPE>> loadMultipleItems(Set<? extends KEY_TYPE> keys)
			throws UncheckedStorageException {
		try {
			// The set removes duplicates, so the loader sees each key once; its list order defines
			// how returned values are matched back to keys.
			List<KEY_TYPE> keyList = new ArrayList<>(keys);
			Collection<INDEX_TYPE> values = getMultipleItems.apply(keyList);

			// Values are matched to keys purely by position, so a length mismatch would map values
			// to the wrong keys; this guards against it.
			CCSMAssert.isTrue(keys.size() == values.size(),
					() -> "Expected equal number of keys (%d) and returned values (%d)".formatted(keys.size(),
							values.size()));
			Map<KEY_TYPE, Optional<CACHED_TYPE>> result = Maps.newHashMapWithExpectedSize(keyList.size());
			CollectionUtils.forEachWithException(keyList, values,
					(key, value) -> result.put(key, mapToCacheValue(value)));
			return result;
		} catch (StorageException e) {
			throw new UncheckedStorageException(e);
		}
	}

	/**
	 * Apply mapper to value to obtain the {@link CACHED_TYPE} type. If the index object's value is {@code null}, the
	 * returned value is {@link Optional#empty()}.
	 */
	private Optional<CACHED_TYPE> mapToCacheValue(INDEX_TYPE value) throws StorageException {
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(mapper.apply(value));
	}

	/**
	 * Load the given keys into the cache and replace previous cached values for the given keys.
	 */
	public void loadValues(List<KEY_TYPE> keys) throws StorageException {
		try {
			// Duplicate keys are collapsed first, then existing entries for these keys are
			// replaced, unlike getValue which keeps cached entries.
			cache.putAll(loadMultipleItems(new HashSet<>(keys)));
		} catch (UncheckedStorageException e) {
			// Unwraps so callers see the original StorageException thrown by the loader.
			throw e.getCause();
		}
	}

	/**
	 * Get the {@link CACHED_TYPE} for the object identified by the given {@code key} (or {@code null},
	 * if the key does not exist). This loads the object from the project index, if required.
	 */
	public CACHED_TYPE getValue(KEY_TYPE key) throws StorageException {
		try {
			// Caffeine loads each missing key once even under concurrent calls; a stored empty
			// Optional yields null.
			return cache.get(key, this::loadSingleItem).orElse(null);
		} catch (UncheckedStorageException e) {
			throw e.getCause();
		}
	}

	/**
	 * Get the {@link CACHED_TYPE}s for the given keys. The items are loaded from the project index, if necessary.
	 *
	 * @return A list of objects of type {@link CACHED_TYPE} ({@code null} for keys without a value). The return list
	 * has the same size and has matching elements by position to the passed list of {@code keys}.
	 */
	public List<CACHED_TYPE> getValues(Collection<KEY_TYPE> keys) throws StorageException {
		try {
			// Only keys missing from the cache are passed to loadMultipleItems, as a set.
			Map<KEY_TYPE, Optional<CACHED_TYPE>> values = cache.getAll(keys, this::loadMultipleItems);
			List<CACHED_TYPE> result = new ArrayList<>(keys.size());

			// note that cache.getAll() might concurrently have cached other values than these keys
			for (KEY_TYPE key : keys) {
				// Each requested key is present in the returned map, so get never yields null
				// here; duplicate keys in the input produce duplicate entries in the result.
				result.add(values.get(key).orElse(null));
			}
			return result;
		} catch (UncheckedStorageException e) {
			throw e.getCause();
		}
	}

	/** Returns stats for the underlying cache. */
	public CacheStats getCacheStats() {
		return cache.stats();
	}

	/**
	 * {@link UncheckedStorageException} is merely a way to allow checked exceptions to be thrown from the
	 * {@link #loadMultipleItems(Set)} and {@link #loadSingleItem(KEY_TYPE)} functions of the {@link #cache}
	 * instance.
	 *
	 * @see #loadMultipleItems(Set)
	 * @see #loadSingleItem(KEY_TYPE)
	 */
	private static class UncheckedStorageException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private UncheckedStorageException(StorageException cause) {
			super(cause);
		}

		@Override
		public synchronized StorageException getCause() {
			// The cast always holds because the only constructor accepts a StorageException.
			return (StorageException) super.getCause();
		}

	}
}
