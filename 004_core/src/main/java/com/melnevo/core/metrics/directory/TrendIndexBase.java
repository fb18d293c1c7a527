package com.melnevo.core.metrics.directory;

import com.melnevo.core.utils.XXHashUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Stores and retrieves values for trends based on a uniform path and a commit. Internally stores them as a "nested
 * tree map" (i.e. {@code Map<UniformPathString, Map<CommitWithBranchAndTimestamp, T>>}).
 * <p>
 * <b>Hint</b>: Deletions are implemented by storing tomb stones, which are not removed again. Values that were set
 * after a timestamp are removed when rolling back to that timestamp.
 */
public abstract class TrendIndexBase<T> extends IndexBase implements IRollbackableIndex {

	/** Marker value that marks a key as deleted for a specific commit. */
	private static final byte[] TOMB_STONE_MARKER = new byte[] { (byte) 0xFF };

	/**
	 * Byte used as separator for commit information in the suffix of a key.
	 */
	private static final byte[] TIMESTAMP_SEPARATOR = new byte[] { (byte) 0xFE };

	/**
	 * Prefix for the reverse lookup key to the uniform paths of a specific commit. The key consists of this prefix,
	 * branch+timestamp (via {@link org.solmerio.engine.index.shared.CommitDescriptor#toBranchTimestampKey()}) and a hash
	 * of the stored uniform paths. This allows finding all keys written for a commit, e.g. for rollbacks.
	 */
	private static final byte[] REVERSE_LOOKUP_KEY_PREFIX = new byte[] { (byte) 0xFD };

	/**
	 * Constructor.
	 *
	 * @param store The store in which this new index will operate.
	 */
	protected TrendIndexBase(IStore store) {
		super(store);
	}

	/** Sets the values for the given {@link CommitDescriptor}. */
	public void setValues(PairList<String, T> updatedKeysAndValues, CommitDescriptor commit) throws StorageException {
		PairList<byte[], byte[]> values = new PairList<>();
		// All keys of one call share the same suffix, so every path is stored under this commit's
		// branch and timestamp.
		byte[] suffix = createKeySuffix(commit);
		for (int i = 0; i < updatedKeysAndValues.size(); i++) {
			String uniformPath = updatedKeysAndValues.getFirst(i);
			byte[] key = createKey(suffix, uniformPath);
			values.add(key, valueToBytes(updatedKeysAndValues.getSecond(i)));
		}
		// The paths are sorted before serializing so the same set of paths gives the same bytes,
		// and therefore the same hash in the reverse lookup key. Distinct path sets for one commit
		// get distinct lookup keys and do not overwrite each other.
		byte[] uniformPathsValue = StorageUtils
				.serialize(new ArrayList<>(CollectionUtils.sort(updatedKeysAndValues.extractFirstList())));
		values.add(createReverseLookupKey(commit, uniformPathsValue), uniformPathsValue);
		store.put(values);
	}

	/**
	 * Creates a key for the reverse lookup with the given commit. If uniformPathsValue is non-null, a hash of it is
	 * appended to the key.
	 */
	private static byte[] createReverseLookupKey(CommitDescriptor commit, byte[] uniformPathsValue) {
		// A null value gives only the prefix plus branch and timestamp. This is used as a scan
		// bound that sorts before every full key with the same branch and timestamp.
		if (uniformPathsValue == null) {
			return ByteArrayUtils.concat(new byte[][] { REVERSE_LOOKUP_KEY_PREFIX, commit.toBranchTimestampKey() });
		}
		return ByteArrayUtils.concat(new byte[][] { REVERSE_LOOKUP_KEY_PREFIX,
				commit.toBranchTimestampKey(), ByteArrayUtils.longToByteArray(XXHashUtils.xxhash64(uniformPathsValue)) });
	}

	/** Converts a given reverse lookup key to its commit. */
	private static CommitDescriptor reverseLookupKeyToCommit(byte[] key) {
		// Strips the one-byte prefix and the trailing 8-byte hash. This only works for keys built
		// with a non-null uniformPathsValue.
		return CommitDescriptor.fromBranchTimestampKey(Arrays.copyOfRange(key, 1, key.length - 8));
	}

	/**
	 * A key is the path bytes, then the separator, then branch and timestamp, so all entries of
	 * one path share a common prefix.
	 */
	private static byte[] createKey(byte[] suffix, String uniformPath) {
		return ByteArrayUtils.concat(new byte[][] { StringUtils.stringToBytes(uniformPath), suffix });
	}

	/**
	 * Converts a byte array that represents a value of T back to T.
	 *
	 * @throws StorageException If converting the byte array to T fails.
	 */
	protected abstract T bytesToValue(byte[] data) throws StorageException;

	/**
	 * Converts an entity of T to a byte array.
	 *
	 * @throws StorageException If the conversion fails.
	 */
	protected abstract byte[] valueToBytes(T data) throws StorageException;

	/** Marks the values as deleted for the given {@link CommitDescriptor}. */
	public void removeValues(List<String> deletedKeys, CommitDescriptor commit) throws StorageException {
		PairList<byte[], byte[]> values = new PairList<>();
		byte[] suffix = createKeySuffix(commit);
		for (String key : deletedKeys) {
			// Deletion writes a marker value under the same key that setValues uses, so a later
			// lookup sees the deletion at that commit.
			values.add(ByteArrayUtils.concat(new byte[][] { StringUtils.stringToBytes(key), suffix }), TOMB_STONE_MARKER);
		}
		store.put(values);
	}

	private static byte[] createKeySuffix(CommitDescriptor commit) {
		return ByteArrayUtils.concat(new byte[][] { TIMESTAMP_SEPARATOR, commit.toBranchTimestampKey() });
	}

	/**
	 * Retrieves the trend for a certain key and for a certain list of relevant commits.
	 *
	 * @param uniformPath        The uniform path.
	 * @param allRelevantCommits The commits of relevant timestamps to use for trend retrieval. These timestamps may be
	 *                           from different branches with the consequence that the values returned could be from different
	 *                           branches. Note, that although the values could be from different branches, the
	 *                           timestamps are properly associated to the final trend (i.e. if timestamps t1, t2 and
	 *                           t3 are given of which t2 is on a different branch than t1/t3 and t1/t3 contain a value
	 *                           but t2 does not then the trend is based on t1/t3).
	 * @return The trend (as a list of {@link TrendEntry}s), starting with the latest value.
	 * @throws StorageException If retrieval fails.
	 */
	public List<TrendEntry<T>> extractTrend(String uniformPath,
			List<? extends CommitDescriptor> allRelevantCommits) throws StorageException {
		// The commits are sorted so that the values line up with ascending commit order. The loop
		// below walks backwards from the latest commit.
		List<? extends CommitDescriptor> sortedRelevantCommits = CollectionUtils.sort(allRelevantCommits);
		List<byte[]> keys = CollectionUtils.map(sortedRelevantCommits,
				tokenDate -> createKey(createKeySuffix(tokenDate), uniformPath));
		List<byte[]> values = store.get(keys);

		List<TrendEntry<T>> result = new ArrayList<>();
		for (int i = values.size() - 1; i >= 0; i--) {
			byte[] value = values.get(i);
			// A missing value at a commit is skipped, so the trend contains only commits that
			// stored something.
			if (value != null) {
				if (Arrays.equals(value, TOMB_STONE_MARKER)) {
					// A tomb stone ends the trend: values from older commits belong to a deleted
					// element and are not reported.
					return result;
				}
				result.add(new TrendEntry<>(sortedRelevantCommits.get(i).getTimestamp(), bytesToValue(value)));
			}
		}
		return result;
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
			List<byte[]> keysToDelete = new ArrayList<>();
			// Each branch is scanned and removed on its own. The keys are collected first and
			// removed after the scan, rather than while iterating the store.
			collectKeysToDelete(keysToDelete, entry);
			store.remove(keysToDelete);
		}
	}

	/** Collects all keys that need to be removed when rolling back {@link TrendIndexBase}s. */
	private void collectKeysToDelete(List<byte[]> keysToDelete, Map.Entry<String, Long> entry)
			throws StorageException {
		String branchName = entry.getKey();
		// The value is incremented by one, so data written exactly at the rollback timestamp is
		// kept. Only later commits are removed.
		CommitDescriptor startCommit = new CommitDescriptor(branchName, entry.getValue() + 1);
		CommitDescriptor endCommit = new CommitDescriptor(branchName, Long.MAX_VALUE);
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				CommitDescriptor commit = reverseLookupKeyToCommit(key);
				// The byte range between the two bounds can also contain keys of other branches,
				// so they are filtered here.
				if (!commit.getBranchName().equals(branchName)) {
					// Ignore reverse lookup entries of other branches within the scanned range.
					return;
				}
				byte[] keySuffix = createKeySuffix(commit);
				for (String uniformPath : StorageUtils.deserializeStringList(value)) {
					// Removes the value keys listed in the reverse lookup entry. The reverse
					// lookup entry itself is not added to the deletion list.
					keysToDelete.add(createKey(keySuffix, uniformPath));
				}
			}
		};
		store.scan(createReverseLookupKey(startCommit, null), createReverseLookupKey(endCommit, null), callback);
		// Exceptions thrown inside the callback are collected during the scan and rethrown here,
		// so a failure stops the rollback of the remaining branches.
		callback.throwCaughtException();
	}

	/** Value for some point in the trend. */
	public record TrendEntry<T>(long timestamp, T value) implements Comparable<TrendEntry<T>> {

		/** Compares two {@link TrendEntry}s by their timestamp. */
		@Override
		public int compareTo(TrendEntry<T> other) {
			return Long.compare(timestamp, other.timestamp);
		}
	}
}
