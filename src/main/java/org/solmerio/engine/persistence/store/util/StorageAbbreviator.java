package org.solmerio.engine.persistence.store.util;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link IStorageAbbreviator} keeping the abbreviations in the store {@value #STORE_NAME} of a storage system. Numbers
 * are assigned in ascending order from 0 under the lock of that store and never change, so lookups are cached in a
 * cache shared by all instances.
 * <p>
 * Layout of the store: <code>'s' + UTF-8 string</code> maps to the 4-byte number, <code>'i' + 4-byte number</code>
 * maps to the UTF-8 string, and <code>'n'</code> holds the next free number.
 */
public class StorageAbbreviator implements IStorageAbbreviator {

	/** The name of the store holding the abbreviations. */
	public static final String STORE_NAME = "string-abbreviation";

	/** Maximum estimated size of the shared cache. */
	/* package */ static final long MAXIMUM_CACHE_SIZE_BYTES = 64L * 1024 * 1024;

	/** Estimated memory of a cache entry besides the string characters. */
	private static final int ENTRY_OVERHEAD_BYTES = 80;

	/** Prefix of the keys from strings to numbers. */
	private static final byte[] STRING_PREFIX = { 's' };

	/** Prefix of the keys from numbers to strings. */
	private static final byte[] ID_PREFIX = { 'i' };

	/** Key of the next free number. */
	private static final byte[] NEXT_ID_KEY = { 'n' };

	/**
	 * Lookups of all abbreviators, keyed by the store and the string (mapping to the number) or the number (mapping
	 * to the string).
	 */
	/* package */ static final Cache<CacheKey, Object> CACHE = Caffeine.newBuilder()
			.maximumWeight(MAXIMUM_CACHE_SIZE_BYTES).weigher(StorageAbbreviator::estimateSize).recordStats().build();

	/** The store holding the abbreviations. */
	private final IStore store;

	/** Key of the shared cache: the store of the abbreviator and a string or number. */
	/* package */ record CacheKey(IStore store, Object value) {
	}

	/** Constructor. */
	public StorageAbbreviator(IStorageSystem storageSystem) throws StorageException {
		this.store = storageSystem.openStore(STORE_NAME);
	}

	private static int estimateSize(CacheKey key, Object value) {
		int characters = 0;
		if (key.value() instanceof String string) {
			characters = string.length();
		} else if (value instanceof String string) {
			characters = string.length();
		}
		return ENTRY_OVERHEAD_BYTES + 2 * characters;
	}

	/** {@inheritDoc} */
	@Override
	public StorageAbbreviation abbreviate(String string) throws StorageException {
		return abbreviateAll(List.of(string)).get(0);
	}

	/** {@inheritDoc} */
	@Override
	public List<StorageAbbreviation> abbreviateAll(Collection<String> strings) throws StorageException {
		Map<String, StorageAbbreviation> abbreviations = abbreviateAsMap(strings);
		List<StorageAbbreviation> result = new ArrayList<>(strings.size());
		for (String string : strings) {
			result.add(abbreviations.get(string));
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, StorageAbbreviation> abbreviateAsMap(Collection<String> strings) throws StorageException {
		Map<String, StorageAbbreviation> result = new LinkedHashMap<>();
		Set<String> missing = new LinkedHashSet<>();
		for (String string : strings) {
			Object cached = CACHE.getIfPresent(new CacheKey(store, string));
			if (cached instanceof Integer id) {
				result.put(string, StorageAbbreviation.of(id));
			} else if (!result.containsKey(string)) {
				missing.add(string);
			}
		}
		if (!missing.isEmpty()) {
			lookUpOrAssign(new ArrayList<>(missing), result);
		}
		return result;
	}

	/** Reads the numbers of the strings from the store and assigns new numbers to strings without one. */
	private void lookUpOrAssign(List<String> strings, Map<String, StorageAbbreviation> result)
			throws StorageException {
		List<String> unknown = readNumbers(strings, result);
		if (unknown.isEmpty()) {
			return;
		}
		Lock lock = store.obtainLock(STORE_NAME);
		lock.lock();
		try {
			// another abbreviator may have assigned numbers since the first read
			unknown = readNumbers(unknown, result);
			byte[] nextIdValue = store.get(NEXT_ID_KEY);
			int nextId = 0;
			if (nextIdValue != null) {
				nextId = ByteArrayUtils.byteArrayToInt(nextIdValue);
			}
			PairList<byte[], byte[]> entries = new PairList<>();
			for (String string : unknown) {
				byte[] id = ByteArrayUtils.intToByteArray(nextId);
				entries.add(ByteArrayUtils.concat(STRING_PREFIX, StringUtils.stringToBytes(string)), id);
				entries.add(ByteArrayUtils.concat(ID_PREFIX, id), StringUtils.stringToBytes(string));
				remember(string, nextId, result);
				nextId++;
			}
			entries.add(NEXT_ID_KEY, ByteArrayUtils.intToByteArray(nextId));
			store.put(entries);
		} finally {
			lock.unlock();
		}
	}

	/** Adds the stored numbers of the strings to the result and returns the strings without a number. */
	private List<String> readNumbers(List<String> strings, Map<String, StorageAbbreviation> result)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>(strings.size());
		for (String string : strings) {
			keys.add(ByteArrayUtils.concat(STRING_PREFIX, StringUtils.stringToBytes(string)));
		}
		List<byte[]> values = store.get(keys);
		List<String> unknown = new ArrayList<>();
		for (int i = 0; i < strings.size(); i++) {
			byte[] value = values.get(i);
			if (value == null) {
				unknown.add(strings.get(i));
			} else {
				remember(strings.get(i), ByteArrayUtils.byteArrayToInt(value), result);
			}
		}
		return unknown;
	}

	private void remember(String string, int id, Map<String, StorageAbbreviation> result) {
		result.put(string, StorageAbbreviation.of(id));
		CACHE.put(new CacheKey(store, string), id);
		CACHE.put(new CacheKey(store, id), string);
	}

	/** {@inheritDoc} */
	@Override
	public List<String> unabbreviateAll(Collection<StorageAbbreviation> abbreviations) throws StorageException {
		Map<StorageAbbreviation, String> strings = unabbreviateAsMap(abbreviations);
		List<String> result = new ArrayList<>(abbreviations.size());
		for (StorageAbbreviation abbreviation : abbreviations) {
			result.add(strings.get(abbreviation));
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws StorageException
	 *             if one of the abbreviations was never assigned.
	 */
	@Override
	public Map<StorageAbbreviation, String> unabbreviateAsMap(Collection<StorageAbbreviation> abbreviations)
			throws StorageException {
		Map<StorageAbbreviation, String> result = new LinkedHashMap<>();
		List<StorageAbbreviation> missing = new ArrayList<>(new LinkedHashSet<>(abbreviations));
		for (StorageAbbreviation abbreviation : new ArrayList<>(missing)) {
			Object cached = CACHE.getIfPresent(new CacheKey(store, abbreviation.getId()));
			if (cached instanceof String string) {
				result.put(abbreviation, string);
				missing.remove(abbreviation);
			}
		}
		if (missing.isEmpty()) {
			return result;
		}
		List<byte[]> keys = new ArrayList<>(missing.size());
		for (StorageAbbreviation abbreviation : missing) {
			keys.add(ByteArrayUtils.concat(ID_PREFIX, abbreviation.toByteArray()));
		}
		List<byte[]> values = store.get(keys);
		for (int i = 0; i < missing.size(); i++) {
			if (values.get(i) == null) {
				throw new StorageException("Unknown abbreviation " + missing.get(i) + " in " + STORE_NAME);
			}
			String string = StringUtils.bytesToString(values.get(i));
			result.put(missing.get(i), string);
			CACHE.put(new CacheKey(store, missing.get(i).getId()), string);
			CACHE.put(new CacheKey(store, string), missing.get(i).getId());
		}
		return result;
	}
}
