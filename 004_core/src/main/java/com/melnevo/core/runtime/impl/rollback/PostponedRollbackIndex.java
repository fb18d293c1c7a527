package com.melnevo.core.runtime.impl.rollback;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores rollback requests that were not yet executed. The index holds the
 * number of pending rollbacks as well as a list of the scheduled rollbacks.
 */
@Index(name = PostponedRollbackIndex.INDEX_NAME, options = EStorageOption.COMPRESSED, valueClasses = {
		PostponedRollbackIndex.PostponedRollback.class })
public class PostponedRollbackIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "postponed-rollbacks";

	/** Key under which the count of entries is stored. */
	private static final String COUNT_KEY = "##count##";

	/** Constructor */
	public PostponedRollbackIndex(IStore store) {
		super(store);
	}

	/** Returns the number of pending rollbacks. */
	public int getEntryCount() throws StorageException {
		byte[] bytes = store.getWithString(COUNT_KEY);
		// A missing count key means nothing was ever inserted, so the count is zero.
		if (bytes == null) {
			return 0;
		}
		return ByteArrayUtils.byteArrayToInt(bytes);
	}

	/**
	 * Snapshot of a rollback that still has to be performed.
	 */
	@IndexValueClass
	public static class PostponedRollback implements Serializable {

		/** Serial version UID */
		private static final long serialVersionUID = 1;

		@JsonProperty("id")
		/** ID of this rollback element. */
		public final String id;

		@JsonProperty("timestamp")
		/** The time it was recorded. */
		public final long timestamp;

		@JsonProperty("reason")
		/** The reason for the rollback. */
		public final String reason;

		@JsonProperty("rollbackCommits")
		/** The list of commits to be rolled back. */
		public final List<CommitDescriptor> rollbackCommits;

		/** Constructor */
		public PostponedRollback(String id, long timestamp, String reason, List<CommitDescriptor> rollbackCommits) {
			this.id = id;
			this.timestamp = timestamp;
			this.reason = reason;
			this.rollbackCommits = rollbackCommits;
		}
	}

	/** Inserts a new pending rollback. */
	public void insertPostponedRollback(String reason, List<CommitDescriptor> rollbackCommits) throws StorageException {
		// Sorting by timestamp first lets the duplicate check match equal commit sets regardless
		// of the caller's order.
		rollbackCommits = CollectionUtils.sort(rollbackCommits, CommitDescriptor.BY_TIMESTAMP_COMPARATOR);

		// A request with the same reason and the same sorted commits is stored only once, and the
		// count stays unchanged.
		if (isAlreadyContained(reason, rollbackCommits)) {
			return;
		}

		String id = UUID.randomUUID().toString();
		// The entry is written under a random UUID key before the count is raised, outside the
		// lock.
		store.putWithString(id, StorageUtils
				.serialize(new PostponedRollback(id, DateTimeUtils.millisNow(), reason, rollbackCommits)));

		// The count update is read-modify-write, so it runs under the store lock to stop
		// concurrent increments from being lost.
		store.performWithLock(() -> {
			store.putWithString(COUNT_KEY, ByteArrayUtils.intToByteArray(1 + getEntryCount()));
		});
	}

	/** Checks whether a rollback with the same parameters is already stored. */
	private boolean isAlreadyContained(String reason, List<CommitDescriptor> rollbackCommits) throws StorageException {
		for (PostponedRollback postponedRollback : getAllPostponedRollbacks()) {
			if (reason.equals(postponedRollback.reason) && rollbackCommits.equals(postponedRollback.rollbackCommits)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether a rollback with the given reason is already stored.
	 */
	public boolean hasEntryWithSameReason(String reason) throws StorageException {
		for (PostponedRollback postponedRollback : getAllPostponedRollbacks()) {
			if (reason.equals(postponedRollback.reason)) {
				return true;
			}
		}
		return false;
	}

	/** Fetches the entry with the given id. */
	public Optional<PostponedRollback> getPostponedRollbackById(String id) throws StorageException {
		byte[] value = store.getWithString(id);
		if (value == null) {
			return Optional.empty();
		}
		PostponedRollback postponedRollback = StorageUtils.deserialize(value);
		return Optional.of(postponedRollback);
	}

	/** Returns all stored rollbacks. */
	public List<PostponedRollback> getAllPostponedRollbacks() throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();

		// An empty prefix scans every key, the count key included.
		store.scan(new byte[0], new KeyValueCollectingCallback(entries));

		List<PostponedRollback> result = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			// The count key is skipped because its value is an int, not a serialized rollback.
			if (!COUNT_KEY.equals(StringUtils.bytesToString(entries.getFirst(i)))) {
				result.add(StorageUtils.deserialize(entries.getSecond(i)));
			}
		}
		return result;
	}

	/** Performs the rollback */
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<String> toDelete = new ArrayList<>();
		PairList<String, byte[]> toUpdate = new PairList<>();
		int newCount = 0;

		for (PostponedRollback postponedRollback : getAllPostponedRollbacks()) {
			// Commits at or after the rolled-back timestamp of their branch are dropped. Branches
			// missing from the map default to 0, so every commit on them goes; for example, a
			// commit at 500 is removed when its branch's timestamp is 400.
			boolean hadRemovals = postponedRollback.rollbackCommits.removeIf(
					commit -> commit.getTimestamp() >= timestampByBranch.getOrDefault(commit.getBranchName(), 0L));

			// An entry with no commits left is deleted and not counted.
			if (postponedRollback.rollbackCommits.isEmpty()) {
				toDelete.add(postponedRollback.id);
			} else {
				if (hadRemovals) {
					toUpdate.add(postponedRollback.id, StorageUtils.serialize(postponedRollback));
					newCount++;
				} else {
					newCount++;
				}

			}
		}

		if (!toDelete.isEmpty()) {
			store.removeWithStrings(toDelete);
		}

		// The count is rebuilt from the surviving entries, which corrects any drift from earlier
		// increments. It is written in the same batch as the updated entries.
		toUpdate.add(COUNT_KEY, ByteArrayUtils.intToByteArray(newCount));
		store.putWithStrings(toUpdate);
	}
}
