/*
 * Presents a read-only, layered key-value view over an underlying store, built from a list of
 * commit names in precedence order. Each read builds a per-commit entry key and walks the commits;
 * the first commit holding the key decides the result, and a one-byte tombstone hides every older
 * commit. Stored values too long to be plain values are references, and their data is read from a
 * separate data key. Batch reads narrow the remaining keys commit by commit and then resolve all
 * references in one batched get. Scans feed each commit's entries into a merger, resolve
 * references, and only then call the caller's callback, while every write method throws.
 */
package com.melnevo.core.migration.store.branching;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.function.BiConsumer;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A store that collects the changes from a list of commits.
 * <p>
 * The commits to read from are determined directly at construction time.
 * <p>
 * It is responsible for collecting the values from the different commits, as well as deserialising data references.
 * <p>
 * It is read-only and cannot be manipulated by the caller.
 */
public class LegacyBranchCommitReadingStore extends StoreBase {

	/** Hash function used when {@link #getHash} is called to determine the hash of a value. */
	@SuppressWarnings("UnstableApiUsage")
	private static final HashFunction HASHER = Hashing.goodFastHash(128);

	/**
	 * Sentinel hash returned for keys that are absent or tombstoned, so a deleted key and a
	 * never-written key hash the same.
	 */
	private static final HashCode NULL = HashCode.fromInt(-1);

	/* package */ static final byte[] TOMB_STONE_MARKER = new byte[] { (byte) 255 };

	/** Number of bytes of a value that is used as data reference. */
	protected static final int DATA_REFERENCE_HASH_LENGTH = 20;

	/** Underlying store used to read keys and values. */
	protected final IStore store;
	/** Names of commits that this reading store operates on, in precedence order. */
	protected List<byte[]> commitNamesForDataKeys;

	/** Constructor that does not determine the commit names. */
	protected LegacyBranchCommitReadingStore(IStore delegate) {
		// Leaves commitNamesForDataKeys unset, so a subclass must assign it before any read or
		// scan; otherwise iterating it throws a NullPointerException.
		this.store = delegate;
	}

	public LegacyBranchCommitReadingStore(IStore delegate, byte[] commitName) throws StorageException {
		this(delegate);
		// The commit list is fixed here, so commits added to the store later are not seen by this
		// instance.
		this.commitNamesForDataKeys = determineDeltaHierarchyCommitNames(commitName);
	}

	/**
	 * Determine names of the given commit and its delta predecessors, in precedence order. This can be a list of one
	 * among other things.
	 */
	protected List<byte[]> determineDeltaHierarchyCommitNames(byte[] commitName) throws StorageException {
		List<byte[]> result = new ArrayList<>();
		LegacyBranchCommitInfo commit;
		// Walks the delta predecessor chain. For example, if C's predecessor is B, B's predecessor
		// is A, and A stores the full list [X, Y], the result is [C, B, A, X, Y].
		while (commitName != null) {
			commit = readCommit(commitName);
			if (commit == null) {
				// A name in the chain that cannot be read means the chain is broken, so the walk
				// aborts instead of returning a partial list.
				throw new StorageException(
						"Inconsistent store: commit with name " + formatCommitName(commitName) + " could not be read!");
			}
			result.add(commit.getCommitName());
			// A commit that carries its full predecessor list ends the walk, because that list
			// already holds every older commit.
			if (commit.getAllDeltaPredecessorCommitNamesForDataKeys() != null) {
				result.addAll(Arrays.asList(commit.getAllDeltaPredecessorCommitNamesForDataKeys()));
				break;
			}
			commitName = commit.getDeltaPredecessorCommitName();
		}
		return result;
	}

	/** Read commit with the given name. */
	protected LegacyBranchCommitInfo readCommit(byte[] commitName) throws StorageException {
		if (commitName == null) {
			return null;
		}
		byte[] commitInfoKey = LegacyCommitLayeringDataLayout.createCommitInfoKey(commitName);
		return LegacyCommitLayeringDataLayout.deserializeCommitInfo(store.get(commitInfoKey));
	}

	/** Throws a {@link StorageException} for a <code>null</code> key. */
	private static void throwIfKeyIsNull(byte[] key) throws StorageException {
		if (key == null) {
			throw new StorageException("Key must not be null");
		}
	}

	/** Formats the commit name as String. */
	protected static String formatCommitName(byte[] commitName) {
		// Shows both the text and the hex form, because the trailing timestamp bytes of a commit
		// name are usually not printable.
		return StringUtils.bytesToString(commitName) + " (" + StringUtils.encodeAsHex(commitName) + ")";
	}

	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		// The first commit that has an entry wins. A tombstone returns null at once, so an older
		// commit can never bring back a deleted key.
		for (byte[] commitName : commitNamesForDataKeys) {
			// The null check sits inside the loop, so with an empty commit list a null key returns
			// null without throwing.
			throwIfKeyIsNull(key);
			byte[] value = store.get(LegacyCommitLayeringDataLayout.createCommitEntryKey(commitName, key));
			if (isTombStone(value)) {
				return null;
			} else if (value != null) {
				return resolveDataReference(value, store);
			}
		}
		return null;
	}

	public HashCode getHash(byte[] key) throws StorageException {
		for (byte[] commitName : commitNamesForDataKeys) {
			byte[] value = store.get(LegacyCommitLayeringDataLayout.createCommitEntryKey(commitName, key));
			if (isTombStone(value)) {
				return NULL;
			} else if (value != null) {
				// A plain value is hashed. A reference is already a hash of its data, so its bytes
				// serve as the hash directly and the referenced data is never read.
				if (isActualValueOrTombStone(value)) {
					return HASHER.hashBytes(value);
				} else {
					return HashCode.fromBytes(value);
				}
			}
		}
		return NULL;
	}

	/**
	 * Resolve a data reference. If a non-reference value is provided, it is simply returned without variation.
	 *
	 * @param value key to resolve the reference for.
	 * @param store store to use for the deduplication request.
	 */
	public static byte[] resolveDataReference(byte[] value, IStore store) throws StorageException {
		// A 5-byte value is returned as is. A value of 20 or more bytes becomes a data key, and a
		// missing entry under that key throws instead of returning null.
		if (isActualValueOrTombStone(value)) {
			return value;
		} else {
			byte[] referencedValue = store.get(LegacyCommitLayeringDataLayout.createDataKey(value));
			if (referencedValue == null) {
				throwMissingDeduplicationException(value);
			}
			return referencedValue;
		}
	}

	/** Throws exception for a failed deduplication, printing the reference as hex. */
	private static void throwMissingDeduplicationException(byte[] value) throws StorageException {
		throw new StorageException("Corrupt branching store, data for reference " + StringUtils.encodeAsHex(value) + " not found!");
	}

	@Override
	public List<byte[]> get(List<byte @NonNull []> keys) throws StorageException {
		// Pre-filled with nulls, so keys that are missing or tombstoned in every commit stay null
		// at their position.
		List<byte[]> result = new ArrayList<>(Collections.nCopies(keys.size(), null));
		List<Integer> deduplicationIndexes = new ArrayList<>();

		getMultipleEntries(keys, (keyIndex, value) -> {
			// Only values of exactly the reference length are queued for dereferencing; every
			// value is stored first and overwritten later if it is a reference.
			if (value.length == DATA_REFERENCE_HASH_LENGTH) {
				deduplicationIndexes.add(keyIndex);
			}
			result.set(keyIndex, value);
		});
		// Resolves every queued reference with one batched read instead of one read per key.
		batchDeduplicate(result, deduplicationIndexes);

		return result;
	}

	public List<HashCode> getHash(List<byte[]> keys) throws StorageException {
		// Keys that no callback reaches keep the NULL sentinel, matching the single-key getHash.
		List<HashCode> result = new ArrayList<>(Collections.nCopies(keys.size(), NULL));

		getMultipleEntries(keys, (keyIndex, value) -> {
			if (isActualValueOrTombStone(value)) {
				result.set(keyIndex, HASHER.hashBytes(value));
			} else {
				result.set(keyIndex, HashCode.fromBytes(value));
			}
		});

		return result;
	}

	private void getMultipleEntries(List<byte @NonNull []> keys, BiConsumer<Integer, byte[]> valueCallback)
			throws StorageException {
		// keyIndexes maps each position in remainingKeys back to its position in the caller's
		// list. With keys [a, b, c], if the first commit holds b, the callback gets index 1 and
		// the next round asks for [a, c] with indexes [0, 2].
		List<Integer> keyIndexes = new ArrayList<>(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			keyIndexes.add(i);
		}
		List<byte[]> remainingKeys = keys;

		for (byte[] commitName : commitNamesForDataKeys) {
			// Stops early once every key has been found or tombstoned.
			if (remainingKeys.isEmpty()) {
				break;
			}
			// Relies on the batched get returning values in the same order as the requested keys.
			List<byte[]> values = store.get(CollectionUtils.mapWithException(remainingKeys, key -> {
				throwIfKeyIsNull(key);
				return LegacyCommitLayeringDataLayout.createCommitEntryKey(commitName, key);
			}));
			List<byte[]> newRemainingKeys = new ArrayList<>();
			List<Integer> newKeyIndexes = new ArrayList<>();
			for (int i = 0; i < remainingKeys.size(); i++) {
				byte[] value = values.get(i);
				// A tombstoned key leaves the remaining set without a callback, so
				// lower-precedence commits are never asked for it.
				if (isTombStone(value)) {
					// Nothing to do since the value is deleted
				} else if (value != null) {
					valueCallback.accept(keyIndexes.get(i), value);
				} else {
					newRemainingKeys.add(remainingKeys.get(i));
					newKeyIndexes.add(keyIndexes.get(i));
				}
			}
			remainingKeys = newRemainingKeys;
			keyIndexes = newKeyIndexes;
		}
	}

	private void batchDeduplicate(List<byte[]> data, List<Integer> deduplicationIndexes) throws StorageException {
		if (deduplicationIndexes.isEmpty()) {
			return;
		}
		// The data keys are built in the order of deduplicationIndexes, so the i-th result belongs
		// to the i-th queued index.
		List<byte[]> deduplicatedValues = store
				.get(CollectionUtils.map(deduplicationIndexes, index -> LegacyCommitLayeringDataLayout.createDataKey(data.get(index))));

		for (int i = 0; i < deduplicationIndexes.size(); i++) {
			if (deduplicatedValues.get(i) == null) {
				throwMissingDeduplicationException(data.get(deduplicationIndexes.get(i)));
			}
			data.set(deduplicationIndexes.get(i), deduplicatedValues.get(i));
		}
	}

	/**
	 * Gathers the references of all mergers into one batched read. The second loop must visit
	 * mergers and indexes in the same order so that counter i lines up with dataKeys.
	 */
	private void batchDeduplicateForCommitLayerMergers(List<LegacyCommitLayerMerger> commitLayerMergers) throws StorageException {
		List<byte[]> dataKeys = new ArrayList<>();
		for (LegacyCommitLayerMerger commitLayerMerger : commitLayerMergers) {
			for (Integer valueIndex : commitLayerMerger.getValueIndexesThatNeedDeduplication()) {
				dataKeys.add(LegacyCommitLayeringDataLayout.createDataKey(commitLayerMerger.getValue(valueIndex)));
			}
		}
		if (dataKeys.isEmpty()) {
			return;
		}

		List<byte[]> deduplicatedValues = store.get(dataKeys);

		int i = 0;
		for (LegacyCommitLayerMerger commitLayerMerger : commitLayerMergers) {
			for (Integer valueIndex : commitLayerMerger.getValueIndexesThatNeedDeduplication()) {
				if (deduplicatedValues.get(i) == null) {
					throwMissingDeduplicationException(commitLayerMerger.getValue(valueIndex));
				}
				commitLayerMerger.setValue(valueIndex, deduplicatedValues.get(i));
				i++;
			}
		}
	}

	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		// Every write method throws, so callers can only read through this view.
		throw new StorageException("This is a read-only store!");
	}

	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		throw new StorageException("This is a read-only store!");
	}

	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		throw new StorageException("This is a read-only store!");
	}

	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		throw new StorageException("This is a read-only store!");
	}

	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException {
		scanKeysValues(beginKey, endKey, callback, true);
	}

	/**
	 * Scans through the key space and only reports existing keys to the callback.
	 */
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException {
		scanKeysValues(beginKey, endKey, callback, false);
	}

	private void scanKeysValues(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValue)
			throws StorageException {
		// The merger is sized by the number of commits and receives each entry with its commit
		// index, which lets it apply precedence.
		LegacyCommitLayerMerger commitLayerMerger = new LegacyCommitLayerMerger(commitNamesForDataKeys.size(), includeValue);
		for (int i = 0; i < commitNamesForDataKeys.size(); i++) {
			int commitIndex = i;
			byte[] commitName = commitNamesForDataKeys.get(i);
			int offset = LegacyCommitLayeringDataLayout.determineKeyOffset(commitName);
			store.scan(determineExtendedBeginKey(beginKey, commitName), determineExtendedEndKey(endKey, commitName),
					(IKeyValueCallback) (key, value) -> {
						// Strips the commit-specific prefix so the merger and the callback see the
						// caller's key space.
						key = Arrays.copyOfRange(key, offset, key.length);
						commitLayerMerger.appendEntry(commitIndex, key, value);
					});
		}
		// The order flush, resolve, invoke is needed: the callback may only see merged entries
		// after all commits were scanned and their references replaced by data.
		commitLayerMerger.flush();
		batchDeduplicateForCommitLayerMergers(List.of(commitLayerMerger));
		commitLayerMerger.invokeCallback(callback);
	}

	@Override
	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException {
		scanKeysValues(prefixes, callbacks, true);
	}

	/**
	 * Scans through the key space and only reports existing keys to the callback.
	 */
	public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException {
		scanKeysValues(prefixes, callbacks, false);
	}

	private void scanKeysValues(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks, boolean includeValue) throws StorageException {
		List<byte[]> extendedPrefixes = new ArrayList<>();
		List<IKeyValueCallback> extendedCallbacks = new ArrayList<>();
		List<LegacyCommitLayerMerger> commitLayerMergers = new ArrayList<>();
		for (byte[] prefix : prefixes) {
			// One merger per prefix. extendedPrefixes and extendedCallbacks grow in step,
			// prefix-major, so two prefixes over three commits give six positionally paired scans.
			LegacyCommitLayerMerger commitLayerMerger = new LegacyCommitLayerMerger(commitNamesForDataKeys.size(), includeValue);
			commitLayerMergers.add(commitLayerMerger);
			for (int i = 0; i < commitNamesForDataKeys.size(); i++) {
				byte[] commitName = commitNamesForDataKeys.get(i);
				extendedPrefixes.add(determineExtendedBeginKey(prefix, commitName));
				int offset = LegacyCommitLayeringDataLayout.determineKeyOffset(commitName);
				int commitIndex = i;
				extendedCallbacks.add((IKeyValueCallback) (key, value) -> {
					key = Arrays.copyOfRange(key, offset, key.length);
					commitLayerMerger.appendEntry(commitIndex, key, value);
				});
			}
		}
		// All prefixes of all commits are scanned in one call to the underlying store.
		store.scan(extendedPrefixes, extendedCallbacks);
		for (LegacyCommitLayerMerger commitLayerMerger : commitLayerMergers) {
			commitLayerMerger.flush();
		}
		batchDeduplicateForCommitLayerMergers(commitLayerMergers);
		for (int i = 0; i < commitLayerMergers.size(); i++) {
			// Assumes callbacks has one entry per prefix, in the same order as prefixes.
			commitLayerMergers.get(i).invokeCallback(callbacks.get(i));
		}
	}

	private byte[] determineExtendedBeginKey(byte[] beginKey, byte[] commitName) {
		byte[] extendedBeginKey;
		// A null begin key builds the commit's bare entry prefix, so the scan starts at that
		// commit's first entry.
		if (beginKey == null) {
			extendedBeginKey = LegacyCommitLayeringDataLayout.createCommitEntryKey(commitName, null);
		} else {
			extendedBeginKey = LegacyCommitLayeringDataLayout.createCommitEntryKey(commitName, beginKey);
		}
		return extendedBeginKey;
	}

	private byte[] determineExtendedEndKey(byte[] endKey, byte[] commitName) {
		byte[] extendedEndKey;
		if (endKey == null) {
			// A null end key becomes the end of the commit's entry prefix, so the scan covers all
			// of that commit's entries and none of the next commit's.
			extendedEndKey = StorageUtils.generatePrefixEndKey(LegacyCommitLayeringDataLayout.createCommitEntryKey(commitName, null));
		} else {
			extendedEndKey = LegacyCommitLayeringDataLayout.createCommitEntryKey(commitName, endKey);
		}
		return extendedEndKey;
	}

	@Override
	public Lock obtainLock(String suffix) {
		// Locks and capabilities come straight from the underlying store; this view adds nothing
		// to them.
		return store.obtainLock(suffix);
	}

	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> capability) {
		return store.getCapability(capability);
	}

	/** Checks whether the given value is a tomb stone */
	public static boolean isTombStone(byte[] value) {
		// Only a value of exactly one byte equal to the marker counts, so longer values that start
		// with that byte are ordinary data.
		return value != null && value.length == 1 && value[0] == TOMB_STONE_MARKER[0];
	}

	/**
	 * Returns true if the value is an actual value or the tombstone, instead of a key to a dedupe table.
	 */
	public static boolean isActualValueOrTombStone(byte[] value) {
		// Null counts as an actual value, so resolveDataReference returns null unchanged instead
		// of building a data key from it.
		return value == null || value.length < DATA_REFERENCE_HASH_LENGTH;
	}

}
