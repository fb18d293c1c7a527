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

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Base class providing read/write access to an index using commits as keys.
 * <p>
 * Note: Deserialization is used for persistence. This is by far the simplest persistence approach.
 * However, you have to be careful when adding new classes stored persistent in an index or for changing the class of
 * already persistently stored objects.
 * </p>
 * <p>
 * Note: This index implementation stores two additional elements with pseudo-commit-timestamps -1 and -2 (encoded as
 * long) storing the timestamps of the oldest and newest elements in the index to support fast retrieval.
 * </p>
 *
 * @param <T> Type of element stored in the index (values).
 */
public abstract class CommitAssociationIndexBase<T extends CommitAssociatedObjectBase> extends IndexBase
		implements IRollbackableIndex {

	/** Key (pseudo-timestamp) for storage of closest entry to the epoch. */
	private static final byte[] OLDEST_TIMESTAMP_KEY = ByteArrayUtils.longToByteArray(-1);

	/** Key (pseudo-timestamp) for storage of closest entry in the future. */
	private static final byte[] NEWEST_TIMESTAMP_KEY = ByteArrayUtils.longToByteArray(-2);

	/**
	 * Constructor.
	 *
	 * @param store Store used for data persistence.
	 */
	protected CommitAssociationIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Returns object associated with the given commit.
	 *
	 * @param commit Commit to look up index for.
	 * @return Metadata entry associated with the given commit or {@code null} if there is none.
	 */
	public @Nullable T getEntry(CommitDescriptor commit) throws StorageException {
		// A key with no stored value is expected to deserialize to null, matching the contract of
		// returning null when there is no entry.
		return deserializeEntry(store.get(createCommitKey(commit)));
	}

	/** Serializes the given entry for storage in the index. */
	protected byte[] serializeEntry(T entry) throws StorageException {
		try {
			return SerializationUtils.serializeToByteArray(entry);
		} catch (IOException e) {
			throw new StorageException("Serialization failed!", e);
		}
	}

	/** Deserializes the given byte array into an entry. */
	@SuppressWarnings("unchecked")
	protected T deserializeEntry(byte[] bytes) throws StorageException {
		return (T) StorageUtils.deserialize(bytes);
	}

	/**
	 * Creates the storage key for the given commit.
	 *
	 * @param commit Commit to create the key from.
	 * @return Key for given commit (timestamp with branch name).
	 * @see CommitDescriptor#toTimestampBranchKey()
	 */
	private static byte[] createCommitKey(CommitDescriptor commit) {
		return commit.toTimestampBranchKey();
	}

	/**
	 * Set the specified entry in the database.
	 *
	 * @param entry New entry to write to index.
	 */
	public void setEntry(T entry) throws StorageException {
		setEntry(createCommitKey(entry.getCommit()), entry);
	}

	/**
	 * Returns a sorted list of entries in the given time interval (sorted by commit).
	 *
	 * @param start Lower timestamp limit.
	 * @param end   Upper timestamp limit.
	 * @return Sorted list of entries in the interval.
	 */
	public List<T> getEntries(long start, long end) throws StorageException {
		ResultListCallback<T> callback = new ResultListCallback<>();
		// The scan bounds are bare 8-byte timestamps, while entry keys append a branch name to the
		// timestamp. The negative pseudo-timestamp keys for oldest and newest lie outside a
		// non-negative range.
		store.scan(ByteArrayUtils.longToByteArray(start), ByteArrayUtils.longToByteArray(end), callback);
		List<T> result = callback.getResultOrThrowException();
		// The result is re-sorted by commit after the scan, so callers get commit order regardless
		// of the scan's key order.
		Collections.sort(result);
		return result;
	}

	/**
	 * Scans the index in the given time interval by passing deserialized entries to the callback.
	 *
	 * @param start    Lower timestamp limit.
	 * @param end      Upper timestamp limit.
	 * @param callback callback to pass on the deserialized entries.
	 */
	public void scan(long start, long end, BiConsumerWithException<CommitDescriptor, T, StorageException> callback)
			throws StorageException {
		@ThreadSafe
		ExceptionHandlingKeyValueCallbackBase exceptionHandlingCallback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] keyBytes, byte[] valueBytes) throws StorageException {
				// Access to the callback is serialized because the store may invoke this callback
				// from several threads.
				synchronized (callback) {
					callback.accept(CommitDescriptor.fromTimestampBranchKey(keyBytes),
							deserializeEntry(valueBytes));
				}
			}
		};
		store.scan(ByteArrayUtils.longToByteArray(start), ByteArrayUtils.longToByteArray(end), exceptionHandlingCallback);
		// Exceptions thrown inside the callback are collected during the scan and rethrown here,
		// after the scan has finished.
		exceptionHandlingCallback.throwCaughtException();
	}

	/**
	 * Retrieves all entries explicitly listed in the given commits.
	 *
	 * @param commits Ordered list of commits.
	 * @return List of deserialized entries associated with the given commits.
	 */
	public @NonNull List<@Nullable T> getEntries(List<? extends CommitDescriptor> commits) throws StorageException {
		List<byte[]> keys = CollectionUtils.map(commits, CommitAssociationIndexBase::createCommitKey);
		// The result has one element per commit, in input order, and commits without an entry give
		// null.
		return CollectionUtils.mapWithException(store.get(keys), this::deserializeEntry);
	}

	/**
	 * Extracts commits from key delta.
	 *
	 * @param delta Key delta of this index.
	 * @return List of commits.
	 */
	public static List<CommitDescriptor> deltaToCommits(KeyDelta delta) {
		List<CommitDescriptor> result = new ArrayList<>();
		for (StorageKey key : delta.getAddedOrChangedKeys()) {
			byte[] keyBytes = key.getBytes();
			// Skip keys of oldest/newest entries
			if (keyBytes.length > 8) {
				result.add(CommitDescriptor.fromTimestampBranchKey(keyBytes));
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * <b>Implementation note:</b> This index implementation stores two additional
	 * elements with pseudo-commit-timestamps -1 and -2 (encoded as long) storing the timestamps of the oldest
	 * and newest elements in the index to support fast retrieval.
	 * </p>
	 */
	@Override
	public void performRollback(Map<String, Long> tipTimeStampsAfterRollback, UUID rollbackId) throws StorageException {
		for (Map.Entry<String, Long> branchWithTimeStampToRollBackTo : tipTimeStampsAfterRollback.entrySet()) {
			String branchName = branchWithTimeStampToRollBackTo.getKey();
			long tipTimestampAfterRollback = branchWithTimeStampToRollBackTo.getValue();
			// The range starts just after the retained tip and runs to the largest timestamp on
			// the branch. The filter limits deletion to keys of this branch, because other
			// branches share the timestamp range.
			byte[] upperBound = createCommitKey(new CommitDescriptor(branchName, tipTimestampAfterRollback + 1));
			byte[] lowerBound = createCommitKey(new CommitDescriptor(branchName, Long.MAX_VALUE));
			StorageUtils.deleteRange(store, upperBound, lowerBound,
					(binaryKey) -> branchName.equals(CommitDescriptor.fromTimestampBranchKey(binaryKey).getBranchName()));
		}
		// The oldest and newest markers may refer to deleted entries, so they are rebuilt from the
		// remaining keys.
		recalculateTimestamps();
	}

	/**
	 * Scans the commits of all branches to find the newest and oldest commits and persist them accordingly.
	 */
	private void recalculateTimestamps() throws StorageException {
		AtomicLong maxTimestamp = new AtomicLong(0);
		AtomicLong minTimestamp = new AtomicLong(Long.MAX_VALUE);
		// Only the first 8 bytes of each key are decoded as the timestamp. The scan starts at 0,
		// so the negative pseudo-keys are excluded.
		store.scanKeys(ByteArrayUtils.longToByteArray(0), ByteArrayUtils.longToByteArray(Long.MAX_VALUE), (key, value) -> {
			long timestamp = ByteArrayUtils.byteArrayToLong(Arrays.copyOf(key, 8));
			maxTimestamp.accumulateAndGet(timestamp, Math::max);
			minTimestamp.accumulateAndGet(timestamp, Math::min);
		});
		// minTimestamp still at Long.MAX_VALUE means no key was seen, so both markers are removed.
		if (minTimestamp.get() < Long.MAX_VALUE) {
			store.put(NEWEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(maxTimestamp.get()));
			store.put(OLDEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(minTimestamp.get()));
		} else {
			// There are no timestamps left
			store.remove(NEWEST_TIMESTAMP_KEY);
			store.remove(OLDEST_TIMESTAMP_KEY);
		}
	}

	/**
	 * Returns the oldest timestamp in this index.
	 */
	public long getOldestTimestamp() throws StorageException {
		// For an empty index this returns Long.MAX_VALUE, so any real timestamp counts as older.
		return obtainTimestamp(OLDEST_TIMESTAMP_KEY, Long.MAX_VALUE);
	}

	/**
	 * Returns the newest timestamp in this index.
	 */
	public long getNewestTimestamp() throws StorageException {
		// For an empty index this returns 0, so any positive timestamp counts as newer.
		return obtainTimestamp(NEWEST_TIMESTAMP_KEY, 0L);
	}

	/**
	 * Reads a timestamp from the store.
	 *
	 * @param key          Key to look for.
	 * @param defaultValue Value to return if key not found.
	 */
	private long obtainTimestamp(byte[] key, long defaultValue) throws StorageException {
		byte[] bytes = store.get(key);
		if (bytes == null) {
			return defaultValue;
		}
		return ByteArrayUtils.byteArrayToLong(bytes);
	}

	/**
	 * Writes an entry with the given key to the store.
	 *
	 * @param key   the key to write the entry at.
	 * @param entry the entry to write.
	 */
	protected void setEntry(byte[] key, T entry) throws StorageException {
		PairList<byte[], byte[]> values = new PairList<>();
		values.add(key, serializeEntry(entry));

		// Update pseudo-timestamp indices if the given commit is before/after
		long timestamp = entry.getTimestamp();
		// The markers are only updated when the range widens. A single put writes the entry and
		// the updated markers together.
		if (timestamp < getOldestTimestamp()) {
			values.add(OLDEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(timestamp));
		}
		if (timestamp > getNewestTimestamp()) {
			values.add(NEWEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(timestamp));
		}
		store.put(values);
	}

	/**
	 * Returns total number of entries in this index.
	 */
	public int getOverallNumberOfEntries() throws StorageException {
		// The two pseudo-timestamp keys are subtracted. Clamping at zero covers an empty index,
		// where those keys are absent.
		long count = StorageUtils.keyCount(store) - 2;
		return (int) Math.max(0, count);
	}
}
