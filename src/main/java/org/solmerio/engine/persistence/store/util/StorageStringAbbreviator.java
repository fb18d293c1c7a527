package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * View of an {@link IStorageAbbreviator} mapping strings to the plain numbers of their abbreviations.
 */
public class StorageStringAbbreviator {

	/** The abbreviator assigning the numbers. */
	private final IStorageAbbreviator abbreviator;

	/** Creates the abbreviator of the given storage system (see {@link StorageAbbreviator}). */
	public StorageStringAbbreviator(IStorageSystem storageSystem) throws StorageException {
		this(new StorageAbbreviator(storageSystem));
	}

	/** Creates a view of the given abbreviator. */
	public StorageStringAbbreviator(IStorageAbbreviator abbreviator) {
		this.abbreviator = abbreviator;
	}

	/** Returns the abbreviator this view is based on. */
	public IStorageAbbreviator getAbbreviator() {
		return abbreviator;
	}

	/** Returns the number of the string, assigning a new one if it has none yet. */
	public int abbreviate(String string) throws StorageException {
		return abbreviator.abbreviate(string).getId();
	}

	/** Returns the numbers of the strings, in the order of the strings. */
	public List<Integer> abbreviate(List<String> strings) throws StorageException {
		List<Integer> result = new ArrayList<>(strings.size());
		for (StorageAbbreviation abbreviation : abbreviator.abbreviateAll(strings)) {
			result.add(abbreviation.getId());
		}
		return result;
	}

	/** Returns the string of the number. */
	public String unabbreviate(int id) throws StorageException {
		return abbreviator.unabbreviateAll(List.of(StorageAbbreviation.of(id))).get(0);
	}

	/** Returns the strings of the numbers, in the order of the numbers. */
	public List<String> unabbreviate(List<Integer> ids) throws StorageException {
		return abbreviator.unabbreviateAll(ids.stream().map(StorageAbbreviation::of).toList());
	}

	/** Returns the numbers of the strings by string. */
	public Map<String, Integer> buildAbbreviationMap(Collection<String> strings) throws StorageException {
		Map<String, Integer> result = new LinkedHashMap<>();
		abbreviator.abbreviateAsMap(strings).forEach((string, abbreviation) -> result.put(string, abbreviation.getId()));
		return result;
	}

	/** Returns the strings of the numbers by number. */
	public Map<Integer, String> buildUnabbreviationMap(Collection<Integer> ids) throws StorageException {
		Map<Integer, String> result = new LinkedHashMap<>();
		abbreviator.unabbreviateAsMap(ids.stream().map(StorageAbbreviation::of).toList())
				.forEach((abbreviation, string) -> result.put(abbreviation.getId(), string));
		return result;
	}

	/** Returns the number of lookups answered by the cache shared by all abbreviators. */
	public static Long getCacheHits() {
		return StorageAbbreviator.CACHE.stats().hitCount();
	}

	/** Returns the number of lookups the shared cache could not answer. */
	public static Long getCacheMisses() {
		return StorageAbbreviator.CACHE.stats().missCount();
	}

	/** Returns the estimated memory used by the shared cache in bytes. */
	public static double getEstimatedCacheSizeInBytes() {
		return StorageAbbreviator.CACHE.policy().eviction().map(eviction -> eviction.weightedSize().orElse(0))
				.orElse(0L);
	}

	/** Returns the maximum memory of the shared cache in bytes. */
	public static long getMaximumCacheSizeInBytes() {
		return StorageAbbreviator.MAXIMUM_CACHE_SIZE_BYTES;
	}
}
