package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A partition of another store: all keys are stored with the prefix of the partition, and only the keys of the
 * partition are visible (without the prefix). The prefix of a named partition is built by
 * {@link #buildStoragePathPrefix(String)}: the UTF-8 name followed by a zero byte, so no partition sees the keys of
 * another partition whose name it is a prefix of.
 */
public class DelegatingPartitionStore extends DelegatingStore {

	/** Ends the name of a partition in the key prefix. */
	private static final byte PARTITION_SEPARATOR = 0;

	/** The prefix of all keys of the partition. */
	private volatile byte[] prefix;

	/** The name of the partition, for messages. */
	private volatile String partitionName;

	/** Creates the partition with the given name. */
	public DelegatingPartitionStore(IStore store, String partitionName) {
		this(store, buildStoragePathPrefix(partitionName), partitionName);
	}

	/** Creates a partition with an explicit key prefix; the name only describes it. */
	public DelegatingPartitionStore(IStore store, byte[] prefix, String partitionName) {
		super(store);
		this.prefix = prefix;
		this.partitionName = partitionName;
	}

	/** Creates a store whose partition is set later with {@link #setPartition(String)}. */
	public DelegatingPartitionStore(IStore store) {
		this(store, ByteArrayUtils.EMPTY_ARRAY, "");
	}

	/** Returns the key prefix of the partition with the given name. */
	public static byte[] buildStoragePathPrefix(String partitionName) {
		return ByteArrayUtils.concat(StringUtils.stringToBytes(partitionName), new byte[] { PARTITION_SEPARATOR });
	}

	/** Switches to the partition with the given name; later operations only see its keys. */
	public void setPartition(String partitionName) {
		this.prefix = buildStoragePathPrefix(partitionName);
		this.partitionName = partitionName;
	}

	/** Returns whether the given key of the underlying store belongs to this partition. */
	public boolean isFromThisPartition(byte[] storeKey) {
		return ByteArrayUtils.isPrefix(prefix, storeKey);
	}

	/** Returns the key within this partition of the given key of the underlying store. */
	public byte[] getOriginalKey(byte[] storeKey) {
		return Arrays.copyOfRange(storeKey, prefix.length, storeKey.length);
	}

	private byte[] toStoreKey(byte[] key) {
		return ByteArrayUtils.concat(prefix, key);
	}

	private List<byte[]> toStoreKeys(List<byte[]> keys) {
		List<byte[]> storeKeys = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			storeKeys.add(toStoreKey(key));
		}
		return storeKeys;
	}

	private IKeyValueCallback stripping(byte[] usedPrefix, IKeyValueCallback callback) {
		return (key, value) -> callback.callback(Arrays.copyOfRange(key, usedPrefix.length, key.length), value);
	}

	private byte @Nullable [] toStoreEndKey(byte[] usedPrefix, byte @Nullable [] endKey) {
		if (endKey == null) {
			return StorageUtils.generatePrefixEndKey(usedPrefix);
		}
		return ByteArrayUtils.concat(usedPrefix, endKey);
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		return store.get(toStoreKey(key));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		return store.get(toStoreKeys(keys));
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		store.put(toStoreKey(key), value);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		store.put(keysValues.map(this::toStoreKey, value -> value));
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		store.remove(toStoreKey(key));
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		store.remove(toStoreKeys(keys));
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte @NonNull [] keyPrefix) throws StorageException {
		store.removeByPrefix(toStoreKey(keyPrefix));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		byte[] usedPrefix = prefix;
		store.scan(ByteArrayUtils.concat(usedPrefix, beginKey), toStoreEndKey(usedPrefix, endKey),
				stripping(usedPrefix, callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] keyPrefix, IKeyValueCallback callback) throws StorageException {
		byte[] usedPrefix = prefix;
		store.scan(ByteArrayUtils.concat(usedPrefix, keyPrefix), stripping(usedPrefix, callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		byte[] usedPrefix = prefix;
		store.scan(toStoreKeys(prefixes), callbacks.stream().map(callback -> stripping(usedPrefix, callback)).toList());
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		byte[] usedPrefix = prefix;
		byte[] storeBeginKey = usedPrefix;
		if (beginKey != null) {
			storeBeginKey = ByteArrayUtils.concat(usedPrefix, beginKey);
		}
		store.scanKeys(storeBeginKey, toStoreEndKey(usedPrefix, endKey), stripping(usedPrefix, callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @NonNull [] keyPrefix, IKeyValueCallback callback) throws StorageException {
		byte[] usedPrefix = prefix;
		store.scanKeys(ByteArrayUtils.concat(usedPrefix, keyPrefix), stripping(usedPrefix, callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		byte[] usedPrefix = prefix;
		store.scanKeys(toStoreKeys(prefixes),
				callbacks.stream().map(callback -> stripping(usedPrefix, callback)).toList());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Partition '" + partitionName + "' of " + store;
	}
}
