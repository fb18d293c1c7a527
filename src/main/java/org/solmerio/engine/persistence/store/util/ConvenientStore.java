package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Store wrapper adding operations with string keys, which are stored as their UTF-8 bytes.
 */
public class ConvenientStore extends DelegatingStore {

	/** Name of the lock used by {@link #performWithLock(RunnableWithException)}. */
	private static final String DEFAULT_LOCK_NAME = "default-lock";

	/** Constructor. */
	public ConvenientStore(IStore store) {
		super(store);
	}

	/**
	 * Constructor setting whether range queries are allowed if the store abbreviates strings (see
	 * {@link #setAllowRangeQueries(boolean)}).
	 */
	public ConvenientStore(IStore store, boolean allowRangeQueries) {
		super(store);
		setAllowRangeQueries(allowRangeQueries);
	}

	/** Returns the wrapped store. */
	public IStore getWrappedStore() {
		return store;
	}

	/**
	 * Sets whether range, prefix and prefix removal queries are allowed, for a store with
	 * {@link IAbbreviationStoreCapability} (other stores always allow them).
	 */
	public void setAllowRangeQueries(boolean allowRangeQueries) {
		store.getCapability(IAbbreviationStoreCapability.class)
				.ifPresent(capability -> capability.setAllowRangeQueries(allowRangeQueries));
	}

	/**
	 * Returns the string abbreviator of the store.
	 *
	 * @throws IllegalStateException
	 *             if the store does not abbreviate strings.
	 */
	public StorageStringAbbreviator getAbbreviator() {
		return store.getCapability(IAbbreviationStoreCapability.class)
				.orElseThrow(() -> new IllegalStateException("Store " + store + " does not abbreviate strings"))
				.getStringAbbreviator();
	}

	/** Returns the value for the string key, or <code>null</code>. */
	public byte @Nullable [] getWithString(String key) throws StorageException {
		return store.get(StringUtils.stringToBytes(key));
	}

	/** Returns the values for the string keys in their order, <code>null</code> for missing values. */
	public List<byte @Nullable []> getWithStrings(Collection<String> keys) throws StorageException {
		return store.get(toBytes(keys));
	}

	/** Stores the value for the string key. */
	public void putWithString(String key, byte[] value) throws StorageException {
		store.put(StringUtils.stringToBytes(key), value);
	}

	/** Stores all values for their string keys. */
	public void putWithStrings(PairList<String, byte[]> keysValues) throws StorageException {
		store.put(keysValues.map(StringUtils::stringToBytes, value -> value));
	}

	/** Removes the value for the string key. */
	public void removeWithString(String key) throws StorageException {
		store.remove(StringUtils.stringToBytes(key));
	}

	/** Removes the values for the string keys. */
	public void removeWithStrings(Collection<String> keys) throws StorageException {
		store.remove(toBytes(keys));
	}

	/** Removes all keys starting with the string prefix. */
	public void removeByPrefix(String prefix) throws StorageException {
		store.removeByPrefix(StringUtils.stringToBytes(prefix));
	}

	/** Scans all entries whose key starts with the string prefix. */
	public void scan(String prefix, IKeyValueCallback callback) throws StorageException {
		store.scan(StringUtils.stringToBytes(prefix), callback);
	}

	/** Scans all entries whose key starts with one of the prefixes, passing them all to the one callback. */
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		store.scan(prefixes, Collections.nCopies(prefixes.size(), callback));
	}

	/** Scans all entries whose key starts with one of the prefixes, passing them all to the one callback. */
	public void scanEntriesStartingWith(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		scan(prefixes, callback);
	}

	/** Scans all keys starting with the string prefix. */
	public void scanKeys(String prefix, IKeyValueCallback callback) throws StorageException {
		store.scanKeys(StringUtils.stringToBytes(prefix), callback);
	}

	/** Scans all keys starting with one of the prefixes, passing them all to the one callback. */
	public void scanKeys(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		store.scanKeys(prefixes, Collections.nCopies(prefixes.size(), callback));
	}

	/** Returns all entries whose key starts with the string prefix, in key order. */
	public PairList<byte[], byte[]> getEntriesStartingWith(String prefix) throws StorageException {
		return getEntriesStartingWith(StringUtils.stringToBytes(prefix));
	}

	/** Returns all entries whose key starts with the prefix, in key order. */
	public PairList<byte[], byte[]> getEntriesStartingWith(byte[] prefix) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		KeyValueCollectingCallback callback = new KeyValueCollectingCallback(entries);
		store.scan(prefix, callback);
		callback.throwCaughtException();
		return entries;
	}

	/**
	 * Returns the entries whose key starts with one of the prefixes, prefix by prefix, with keys and values converted
	 * by the given functions.
	 */
	public <K, V> PairList<K, V> getEntriesStartingWith(List<byte[]> prefixes,
			FunctionWithException<byte[], K, StorageException> keyMapper,
			FunctionWithException<byte[], V, StorageException> valueMapper) throws StorageException {
		PairList<K, V> result = new PairList<>();
		for (byte[] prefix : prefixes) {
			PairList<byte[], byte[]> entries = getEntriesStartingWith(prefix);
			for (int i = 0; i < entries.size(); i++) {
				result.add(keyMapper.apply(entries.getFirst(i)), valueMapper.apply(entries.getSecond(i)));
			}
		}
		return result;
	}

	/** Runs the operation while holding the default lock of the store. */
	public <E extends Exception> void performWithLock(RunnableWithException<E> operation) throws E {
		performWithLock(operation, DEFAULT_LOCK_NAME);
	}

	/** Runs the operation while holding the store lock with the given name. */
	public <E extends Exception> void performWithLock(RunnableWithException<E> operation, String lockName) throws E {
		Lock lock = store.obtainLock(lockName);
		lock.lock();
		try {
			operation.run();
		} finally {
			lock.unlock();
		}
	}

	private static List<byte[]> toBytes(Collection<String> keys) {
		List<byte[]> result = new ArrayList<>(keys.size());
		for (String key : keys) {
			result.add(StringUtils.stringToBytes(key));
		}
		return result;
	}
}
