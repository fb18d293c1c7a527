/*
 * Wraps another store so every value written through either put is LZ4-compressed with LZ4Utils
 * before it reaches that store, and every value returned by get or handed to a scan callback is
 * decompressed first. Keys pass through unchanged, so ordering, ranges and prefixes work exactly
 * as in the wrapped store. Reads and scans share the null-tolerant decompress helper.
 */
package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store wrapper compressing all values with {@link LZ4Utils} when writing and decompressing them when reading. Keys are
 * unchanged.
 */
public class CompressingStore extends DelegatingStore {

	/** Constructor. */
	public CompressingStore(IStore store) {
		super(store);
	}

	/**
	 * A null value means the key is absent and stays null; any other value must be in the
	 * length-header-plus-block form that LZ4Utils.compress writes.
	 */
	private static byte @Nullable [] decompress(byte @Nullable [] value) {
		if (value == null) {
			return null;
		}
		return LZ4Utils.decompress(value);
	}

	private static IKeyValueCallback decompressing(IKeyValueCallback callback) {
		return (key, value) -> callback.callback(key, decompress(value));
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		return decompress(store.get(key));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		List<byte @Nullable []> values = new ArrayList<>(keys.size());
		// The wrapped store's list follows the order of the keys, so the result lines up with
		// them, including null entries for missing keys.
		for (byte[] value : store.get(keys)) {
			values.add(decompress(value));
		}
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		store.put(key, LZ4Utils.compress(value));
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		store.put(keysValues.mapSecond(LZ4Utils::compress));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		store.scan(beginKey, endKey, decompressing(callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		store.scan(prefix, decompressing(callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		// Each callback is wrapped in place, so prefix i still pairs with callback i.
		store.scan(prefixes, callbacks.stream().map(CompressingStore::decompressing).toList());
	}
}
