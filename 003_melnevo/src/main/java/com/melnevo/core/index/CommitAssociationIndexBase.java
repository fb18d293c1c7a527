package com.melnevo.core.index;

import com.melnevo.core.analysis.KeyDelta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base index for objects that are associated to a certain {@link CommitDescriptor} and can be stored as values in the
 * index.
 *
 * @param <T>
 * 		The object type associated to a certain commit
 */
public abstract class CommitAssociationIndexBase<T extends CommitAssociatedObjectBase> extends IndexBase
		implements IBranchTimestampRollbackableIndex {

	/** The key for the oldest timestamp. */
	private static final byte[] OLDEST_TIMESTAMP_KEY = ByteArrayUtils.longToByteArray(-1);

	/** The key for the newest timestamp. */
	private static final byte[] NEWEST_TIMESTAMP_KEY = ByteArrayUtils.longToByteArray(-2);

	private static final ICommitDescriptorSerializer.TimestampBranch KEY_SERIALIZER = ICommitDescriptorSerializer.TimestampBranch.INSTANCE;

	/**
	 * Subclasses wishing to add additional index values need to use a name <em>different</em> from this.
	 */
	private static final String TIMESTAMP_MARKER_LOCK_SUFFIX = "timestamp-markers";

	/** Constructor. */
	protected CommitAssociationIndexBase(IStore store) {
		super(store);
	}

	/** Returns the entry for the given commit */
	public @Nullable T getEntry(CommitDescriptor commit) throws StorageException {
		byte[] serialized = store.get(createCommitKey(commit));
		return deserializeEntry(serialized);
	}

	/** Serializes the given entry for storage in the index. */
	protected byte[] serializeEntry(T entry) throws StorageException {
		try {
			return SerializationUtils.serializeToByteArray(entry);
		} catch (IOException e) {
			throw new StorageException("Serialization failed!", e);
		}
	}

	/** Deserializes the given entry from the index. */
	@SuppressWarnings("unchecked")
	protected T deserializeEntry(byte[] serialized) throws StorageException {
		return (T) StorageUtils.deserialize(serialized);
	}

	/** Creates a storage key for a commit. */
	@VisibleForTesting
	public static byte[] createCommitKey(CommitDescriptor commit) {
		return KEY_SERIALIZER.serialize(commit);
	}

	/** Create a commit from a storage key */
	private static CommitDescriptor deserializeCommitKey(byte[] key) {
		return KEY_SERIALIZER.deserialize(key);
	}

	/** Adds or replaces an entry for the commit. */
	public void setEntry(T entry) throws StorageException {
		setEntry(createCommitKey(entry.getCommit()), entry);
	}

	/**
	 * Returns the entries in the given time range.
	 * <p>
	 * Note that the range is given by timestamps, so this operation does not take revisions into account.
	 *
	 * @param startTimestamp
	 * 		The start of the range.
	 * @param endTimestamp
	 * 		The end of the range.
	 */
	public List<T> getEntries(long startTimestamp, long endTimestamp) throws StorageException {
		ResultListCallback<T> callback = new ResultListCallback<>();
		ISerializer<Long, ? extends byte[]> prefixSerializer = KEY_SERIALIZER.timestampOnlyPrefixSerializer();
		// Both bounds are timestamp-only prefixes, so revisions and branches within the range are
		// not distinguished.
		store.scan(prefixSerializer.serialize(startTimestamp), prefixSerializer.serialize(endTimestamp), callback);

		List<T> result = callback.getResultOrThrowException();
		// The store returns key order (timestamp, then branch); sorting applies the entries' own
		// commit ordering.
		Collections.sort(result);
		return result;
	}

	/** Return the entries for the passed commits */
	public @NonNull List<@Nullable T> getEntries(
			List<CommitDescriptor> commits) throws StorageException {
		List<byte[]> keys = CollectionUtils.map(commits, CommitAssociationIndexBase::createCommitKey);
		List<byte[]> serializedEntries = store.get(keys);
		// Commits without a stored entry yield a null at the same position.
		return CollectionUtils.mapWithException(serializedEntries, this::deserializeEntry);
	}

	/**
	 * Returns the {@link CommitDescriptor}s associated to the {@link KeyDelta}s {@link KeyDelta#getAddedOrChangedKeys()}.
	 */
	public static List<CommitDescriptor> deltaToCommits(KeyDelta delta) {
		List<CommitDescriptor> commits = new ArrayList<>();
		for (StorageKey storageKey : delta.getAddedOrChangedKeys()) {
			byte[] key = storageKey.getBytes();
			// Timestamp markers use 8-byte keys built from a single long, while commit keys carry
			// a timestamp prefix plus the branch, so any key longer than 8 bytes is a commit
			// entry.
			if (key.length > 8) {
				// only commit entries stored, not markers
				commits.add(deserializeCommitKey(key));
			}
		}
		return commits;
	}

	@Override
	public void performRollback(Map<String, Long> timestampPerBranch, UUID rollbackOperationId) throws StorageException {
		for (Map.Entry<String, Long> branchWithTimestamp : timestampPerBranch.entrySet()) {
			String branch = branchWithTimestamp.getKey();
			long timestamp = branchWithTimestamp.getValue();
			// The rollback timestamp itself is kept, so deletion starts one past it;
			// Long.MAX_VALUE is left as is to avoid overflowing into a negative value.
			if (timestamp != Long.MAX_VALUE) {
				timestamp += 1;
			}
			byte[] beginKey = createCommitKey(new CommitDescriptor(branch, timestamp));
			byte[] endKey = createCommitKey(new CommitDescriptor(branch, Long.MAX_VALUE));
			// The scan range is ordered by timestamp first, so keys of other branches fall inside
			// it too; the filter restricts deletion to the rolled-back branch.
			StorageUtils.deleteRange(store, beginKey, endKey,
					k -> branch.equals(deserializeCommitKey(k).getBranchName()));
		}

		// Deleted entries may have defined the oldest or newest marker, so both are rebuilt from
		// the remaining keys.
		recalculateTimestamps();
	}

	/**
	 * Scans entire index and finds minimum and maximum timestamp of the remaining entries.
	 */
	private void recalculateTimestamps() throws StorageException {
		AtomicLong maxTimestamp = new AtomicLong(0);
		AtomicLong minTimestamp = new AtomicLong(Long.MAX_VALUE);
		ISerializer<Long, ? extends byte[]> prefixSerializer = KEY_SERIALIZER.timestampOnlyPrefixSerializer();
		// Scanning from timestamp 0 skips the marker keys, which encode -1 and -2.
		store.scanKeys(prefixSerializer.serialize(0L), prefixSerializer.serialize(Long.MAX_VALUE), (k, v) -> {
			// The first 8 bytes of a commit key hold its timestamp.
			long timestamp = ByteArrayUtils.byteArrayToLong(Arrays.copyOf(k, 8));
			maxTimestamp.accumulateAndGet(timestamp, Math::max);
			minTimestamp.accumulateAndGet(timestamp, Math::min);
		});

		// Min still at Long.MAX_VALUE means no entry remained, so the markers are removed and the
		// getters fall back to their defaults.
		if (minTimestamp.get() < Long.MAX_VALUE) {
			store.put(NEWEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(maxTimestamp.get()));
			store.put(OLDEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(minTimestamp.get()));
		} else {
			store.remove(NEWEST_TIMESTAMP_KEY);
			store.remove(OLDEST_TIMESTAMP_KEY);
		}
	}

	/** Returns the timestamp of the oldest entry in the index. */
	public long getOldestTimestamp() throws StorageException {
		// Default Long.MAX_VALUE makes any first entry's timestamp become the oldest.
		return obtainTimestamp(OLDEST_TIMESTAMP_KEY, Long.MAX_VALUE);
	}

	/** Returns the timestamp of the newest entry in the index. */
	public long getNewestTimestamp() throws StorageException {
		// Default 0 makes any first positive timestamp become the newest.
		return obtainTimestamp(NEWEST_TIMESTAMP_KEY, 0L);
	}

	/** Either returns the stored timestamp or the given default value if none is yet stored. */
	private long obtainTimestamp(byte[] key, long defaultValue) throws StorageException {
		byte[] timestampMarker = store.get(key);
		if (timestampMarker == null) {
			return defaultValue;
		}
		return ByteArrayUtils.byteArrayToLong(timestampMarker);
	}

	/**
	 * Internal method used by {@link #setEntry(CommitAssociatedObjectBase)} to use an arbitrary key. Subclasses can use
	 * this to store other values under given keys.
	 */
	protected void setEntry(byte[] key, T entry) throws StorageException {
		store.put(key, serializeEntry(entry));

		// The entry is stored before the markers are widened, so a reader may briefly see an entry
		// outside the recorded range.
		updateTimestampMarkers(entry.getTimestamp());
	}

	/**
	 * Updates the timestamp markers (min, max) if the given new timestamp is smaller or larger.
	 */
	private void updateTimestampMarkers(final long newTimestamp) throws StorageException {
		// Locked so concurrent writers cannot both read a stale marker and overwrite a more
		// extreme value with a less extreme one.
		runLocked(TIMESTAMP_MARKER_LOCK_SUFFIX, () -> {
			PairList<byte[], byte[]> timestampUpdates = new PairList<>();
			if (newTimestamp < getOldestTimestamp()) {
				timestampUpdates.add(OLDEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(newTimestamp));
			}
			if (newTimestamp > getNewestTimestamp()) {
				timestampUpdates.add(NEWEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(newTimestamp));
			}
			if (!timestampUpdates.isEmpty()) {
				store.put(timestampUpdates);
			}
		});
	}

	/** Return the overall number of stored entries. */
	public int getOverallNumberOfEntries() throws StorageException {
		// Subtracts the two marker keys; an empty index has no markers, hence the clamp at 0. If
		// only entries outside this class's markers exist, the count may be off.
		return Math.max(0, StorageUtils.keyCount(store) - 2);
	}

}
