package org.solmerio.engine.persistence.store.util;

import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Store keeping equal values only once in the wrapped store. Each key refers to the 128-bit murmur3 hash of its value;
 * each value is stored once under its hash together with the number of keys referring to it, and is removed when no
 * key refers to it anymore. Layout in the wrapped store: byte 0 + key to hash, byte 1 + hash to value, byte 2 + hash
 * to the reference count. Writes and removals hold the lock {@value #LOCK_NAME} of the wrapped store.
 */
public class ValueDeduplicatingStore extends StoreBase {

	/** Name of the lock of the wrapped store guarding writes. */
	private static final String LOCK_NAME = "value-deduplication";

	/** Prefix of the keys mapping to hashes. */
	private static final byte[] KEY_PREFIX = { 0 };

	/** Prefix of the values by hash. */
	private static final byte[] VALUE_PREFIX = { 1 };

	/** Prefix of the reference counts by hash. */
	private static final byte[] COUNT_PREFIX = { 2 };

	/** The wrapped store. */
	private final IStore store;

	/** Constructor. */
	public ValueDeduplicatingStore(IStore store) {
		this.store = store;
	}

	private static byte[] hash(byte[] value) {
		return Hashing.murmur3_128().hashBytes(value).asBytes();
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		byte[] hash = store.get(ByteArrayUtils.concat(KEY_PREFIX, key));
		if (hash == null) {
			return null;
		}
		return store.get(ByteArrayUtils.concat(VALUE_PREFIX, hash));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		List<byte[]> prefixedKeys = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			prefixedKeys.add(ByteArrayUtils.concat(KEY_PREFIX, key));
		}
		return resolveHashes(store.get(prefixedKeys));
	}

	/** Returns the values of the hashes; <code>null</code> for <code>null</code>. */
	private List<byte @Nullable []> resolveHashes(List<byte @Nullable []> hashes) throws StorageException {
		List<byte[]> valueKeys = new ArrayList<>();
		for (byte[] hash : hashes) {
			if (hash != null) {
				valueKeys.add(ByteArrayUtils.concat(VALUE_PREFIX, hash));
			}
		}
		List<byte @Nullable []> values = store.get(valueKeys);
		List<byte @Nullable []> result = new ArrayList<>(hashes.size());
		int valueIndex = 0;
		for (byte[] hash : hashes) {
			if (hash == null) {
				result.add(null);
			} else {
				result.add(values.get(valueIndex++));
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		byte[] prefixedKey = ByteArrayUtils.concat(KEY_PREFIX, key);
		byte[] hash = hash(value);
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			byte[] oldHash = store.get(prefixedKey);
			if (oldHash != null && Arrays.equals(oldHash, hash)) {
				return;
			}
			long count = changeReferenceCount(hash, 1);
			if (count == 1) {
				store.put(ByteArrayUtils.concat(VALUE_PREFIX, hash), value);
			}
			store.put(prefixedKey, hash);
			if (oldHash != null) {
				releaseValue(oldHash);
			}
		} finally {
			lock.unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		byte[] prefixedKey = ByteArrayUtils.concat(KEY_PREFIX, key);
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			byte[] oldHash = store.get(prefixedKey);
			if (oldHash == null) {
				return;
			}
			store.remove(prefixedKey);
			releaseValue(oldHash);
		} finally {
			lock.unlock();
		}
	}

	/** Drops one reference to the value of the hash, removing the value with its last reference. */
	private void releaseValue(byte[] hash) throws StorageException {
		if (changeReferenceCount(hash, -1) == 0) {
			store.remove(ByteArrayUtils.concat(COUNT_PREFIX, hash));
			store.remove(ByteArrayUtils.concat(VALUE_PREFIX, hash));
		}
	}

	/** Changes the reference count of the hash and returns the new count. */
	private long changeReferenceCount(byte[] hash, long delta) throws StorageException {
		byte[] countKey = ByteArrayUtils.concat(COUNT_PREFIX, hash);
		byte[] countBytes = store.get(countKey);
		long count = delta;
		if (countBytes != null) {
			count += ByteArrayUtils.getLongFromByteArray(countBytes, 0);
		}
		if (count > 0) {
			store.put(countKey, ByteArrayUtils.longToByteArray(count));
		}
		return count;
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		Map<byte[], byte[]> hashesByKey = new TreeMap<>(ByteArrayComparator.INSTANCE);
		store.scan(ByteArrayUtils.concat(KEY_PREFIX, beginKey), prefixedEndKey(endKey), (prefixedKey, hash) -> {
			synchronized (hashesByKey) {
				hashesByKey.put(Arrays.copyOfRange(prefixedKey, 1, prefixedKey.length), hash);
			}
		});
		List<byte @Nullable []> values = resolveHashes(new ArrayList<>(hashesByKey.values()));
		int index = 0;
		for (byte[] key : hashesByKey.keySet()) {
			byte[] value = values.get(index++);
			if (value != null) {
				callback.callback(key, value);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		byte[] prefixedBeginKey = beginKey == null ? KEY_PREFIX : ByteArrayUtils.concat(KEY_PREFIX, beginKey);
		store.scanKeys(prefixedBeginKey, prefixedEndKey(endKey),
				(prefixedKey, value) -> callback.callback(Arrays.copyOfRange(prefixedKey, 1, prefixedKey.length), null));
	}

	/** Returns the end key in the key partition; the end of the partition for <code>null</code>. */
	private static byte[] prefixedEndKey(byte @Nullable [] endKey) {
		if (endKey == null) {
			return VALUE_PREFIX;
		}
		return ByteArrayUtils.concat(KEY_PREFIX, endKey);
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String name) {
		return store.obtainLock(name);
	}
}
