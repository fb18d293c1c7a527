package org.solmerio.engine.persistence.store.branched;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Read-only view of a branched store at one commit. The commit and its ancestors (parent, parent's parent, ...) form
 * layers; a key's value is taken from the newest layer holding the key, where a tombstone means the key was removed.
 * Values of at least {@link #DATA_REFERENCE_HASH_LENGTH} bytes are stored once under a data key and referenced from
 * the layers, see {@link CommitLayeringBranchingLayer#createReferenceKey(byte[])}.
 */
public class BranchCommitReadingStore extends StoreBase implements IHashingStore {

	/** Stored value marking a removed key. */
	/* package */ static final byte[] TOMB_STONE_MARKER = { (byte) 255 };

	/** Length of a data reference; values at least this long are stored as reference. */
	/* package */ static final int DATA_REFERENCE_HASH_LENGTH = 20;

	/** Hash function for inline values. */
	private static final HashFunction HASHER = Hashing.murmur3_128();

	/** The underlying store. */
	protected final IStore store;

	/** The key layout in the underlying store. */
	protected final ICommitLayeringDataLayout dataLayout;

	/** The names of the layer commits, newest first. */
	protected final List<byte[]> commitNames;

	/** Constructor reading the given commit and its ancestors. */
	public BranchCommitReadingStore(IStore store, ICommitLayeringDataLayout dataLayout, byte[] commitName)
			throws StorageException {
		this(store, dataLayout, determineCommitHierarchy(store, dataLayout, commitName));
	}

	/** Constructor reading exactly the given commits, newest first. */
	protected BranchCommitReadingStore(IStore store, ICommitLayeringDataLayout dataLayout, List<byte[]> commitNames) {
		this.store = store;
		this.dataLayout = dataLayout;
		this.commitNames = commitNames;
	}

	/** Returns the given commit followed by its ancestors, newest first. */
	/* package */ static List<byte[]> determineCommitHierarchy(IStore store, ICommitLayeringDataLayout dataLayout,
			byte @Nullable [] commitName) throws StorageException {
		List<byte[]> result = new ArrayList<>();
		while (commitName != null) {
			BranchCommitInfo commit = dataLayout.deserializeCommitInfo(store.get(dataLayout.createCommitInfoKey(commitName)));
			if (commit == null) {
				throw new StorageException("Inconsistent branched store: commit "
						+ CommitLayeringBranchingLayer.parseCommitName(commitName) + " not found");
			}
			result.add(commitName);
			commitName = commit.getParentCommitName();
		}
		return result;
	}

	/** Returns whether the stored value marks a removed key. */
	public static boolean isTombStone(byte @Nullable [] value) {
		return value != null && Arrays.equals(value, TOMB_STONE_MARKER);
	}

	/** Returns whether the stored value is an inline value or a tombstone, not a data reference. */
	public static boolean isActualValueOrTombStone(byte @Nullable [] value) {
		return value == null || value.length < DATA_REFERENCE_HASH_LENGTH;
	}

	/** Returns the value a stored value stands for: the referenced value for a data reference, else the value. */
	public static byte[] resolveDataReference(byte[] value, IStore store, ICommitLayeringDataLayout dataLayout)
			throws StorageException {
		if (isActualValueOrTombStone(value)) {
			return value;
		}
		byte[] referencedValue = store.get(dataLayout.createDataKey(value));
		if (referencedValue == null) {
			throw new StorageException("Corrupt branched store, no data for reference " + Arrays.toString(value));
		}
		return referencedValue;
	}

	/**
	 * Returns the stored value of the newest layer holding the key: a tombstone, an inline value or a data reference;
	 * <code>null</code> if no layer holds it.
	 */
	/* package */ byte @Nullable [] getRawValue(byte[] key) throws StorageException {
		for (byte[] commitName : commitNames) {
			byte[] value = store.get(dataLayout.createCommitEntryKey(commitName, key));
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		byte[] value = getRawValue(key);
		if (value == null || isTombStone(value)) {
			return null;
		}
		return resolveDataReference(value, store, dataLayout);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		List<byte[]> values = getRawValues(keys);
		for (int i = 0; i < values.size(); i++) {
			byte[] value = values.get(i);
			if (isTombStone(value)) {
				values.set(i, null);
			} else if (value != null) {
				values.set(i, resolveDataReference(value, store, dataLayout));
			}
		}
		return values;
	}

	/** Returns the stored values of the keys (see {@link #getRawValue(byte[])}), reading each layer in one batch. */
	private List<byte @Nullable []> getRawValues(List<byte[]> keys) throws StorageException {
		List<byte[]> result = new ArrayList<>(keys.size());
		List<Integer> missingIndexes = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			result.add(null);
			missingIndexes.add(i);
		}
		for (byte[] commitName : commitNames) {
			if (missingIndexes.isEmpty()) {
				break;
			}
			List<byte[]> entryKeys = new ArrayList<>(missingIndexes.size());
			for (int index : missingIndexes) {
				entryKeys.add(dataLayout.createCommitEntryKey(commitName, keys.get(index)));
			}
			List<byte[]> values = store.get(entryKeys);
			List<Integer> stillMissing = new ArrayList<>();
			for (int i = 0; i < missingIndexes.size(); i++) {
				if (values.get(i) == null) {
					stillMissing.add(missingIndexes.get(i));
				} else {
					result.set(missingIndexes.get(i), values.get(i));
				}
			}
			missingIndexes = stillMissing;
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		for (Map.Entry<byte[], byte[]> entry : collectVisibleEntries(beginKey, endKey).entrySet()) {
			callback.callback(entry.getKey(), resolveDataReference(entry.getValue(), store, dataLayout));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		for (byte[] key : collectVisibleEntries(beginKey, endKey).keySet()) {
			callback.callback(key, null);
		}
	}

	/**
	 * Returns the stored values (inline or references) of all keys in [beginKey, endKey) that are not removed, sorted
	 * by key. <code>null</code> bounds are open.
	 */
	private NavigableMap<byte[], byte[]> collectVisibleEntries(byte @Nullable [] beginKey, byte @Nullable [] endKey)
			throws StorageException {
		NavigableMap<byte[], byte[]> entries = new TreeMap<>(ByteArrayComparator.INSTANCE);
		for (byte[] commitName : commitNames) {
			byte[] commitPrefix = dataLayout.createCommitEntryKey(commitName, null);
			int offset = dataLayout.determineKeyOffset(commitName);
			byte[] layerBegin = commitPrefix;
			if (beginKey != null) {
				layerBegin = dataLayout.createCommitEntryKey(commitName, beginKey);
			}
			byte[] layerEnd = StorageUtils.generatePrefixEndKey(commitPrefix);
			if (endKey != null) {
				layerEnd = dataLayout.createCommitEntryKey(commitName, endKey);
			}
			PairList<byte[], byte[]> layerEntries = new PairList<>();
			store.scan(layerBegin, layerEnd, (key, value) -> {
				synchronized (layerEntries) {
					layerEntries.add(Arrays.copyOfRange(key, offset, key.length), value);
				}
			});
			// Newer layers were visited first, so their values win.
			for (int i = 0; i < layerEntries.size(); i++) {
				entries.putIfAbsent(layerEntries.getFirst(i), layerEntries.getSecond(i));
			}
		}
		entries.values().removeIf(BranchCommitReadingStore::isTombStone);
		return entries;
	}

	/** {@inheritDoc} */
	@Override
	public HashCode getHash(byte[] key) throws StorageException {
		return hashStoredValue(getRawValue(key));
	}

	/** {@inheritDoc} */
	@Override
	public List<HashCode> getHash(List<byte[]> keys) throws StorageException {
		List<HashCode> result = new ArrayList<>(keys.size());
		for (byte[] value : getRawValues(keys)) {
			result.add(hashStoredValue(value));
		}
		return result;
	}

	/** Hashes a stored value: a data reference is the hash of its value. */
	private static HashCode hashStoredValue(byte @Nullable [] value) {
		if (value == null || isTombStone(value)) {
			return NULL;
		}
		if (isActualValueOrTombStone(value)) {
			return HASHER.hashBytes(value);
		}
		return HashCode.fromBytes(value);
	}

	/** {@inheritDoc} */
	@Override
	public HashCode calculateHash(byte @Nullable [] value) {
		if (value == null) {
			return NULL;
		}
		if (isActualValueOrTombStone(value)) {
			return HASHER.hashBytes(value);
		}
		return HashCode.fromBytes(CommitLayeringBranchingLayer.createReferenceKey(value));
	}

	/** Not supported, the store is read-only. */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		throw new StorageException("This is a read-only store!");
	}

	/** Not supported, the store is read-only. */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		throw new StorageException("This is a read-only store!");
	}

	/** Not supported, the store is read-only. */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		throw new StorageException("This is a read-only store!");
	}

	/** Not supported, the store is read-only. */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		throw new StorageException("This is a read-only store!");
	}

	/** Not supported, the store is read-only. */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		throw new StorageException("This is a read-only store!");
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String name) {
		return store.obtainLock(name);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> capability) {
		return store.getCapability(capability);
	}
}
