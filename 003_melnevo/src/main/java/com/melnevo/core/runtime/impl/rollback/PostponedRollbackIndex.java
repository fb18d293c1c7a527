/*
 * Stores postponed rollback requests in a compressed key-value store, one serialized
 * PostponedRollback per request id, plus a counter under a reserved key holding how many entries
 * exist. Inserts skip any request whose reason and commit set match a stored entry, and both
 * insert and remove update the counter inside the store lock. When the branch-timestamp rollback
 * calls performRollback, each entry loses the commits at or after its branch's rollback timestamp,
 * entries left empty are deleted, and the counter is rewritten from the surviving entries.
 */
package com.melnevo.core.runtime.impl.rollback;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Provides storage for {@link RollbackRequest} objects that have been postponed.
 */
@Index(name = PostponedRollbackIndex.INDEX_NAME, options = EStorageOption.COMPRESSED, valueClasses = {
		PostponedRollbackIndex.PostponedRollback.class})
public class PostponedRollbackIndex extends IndexBase implements IProjectIndex, IBranchTimestampRollbackableIndex {

	/** Index in which postponed rollbacks are stored. */
	public static final String INDEX_NAME = "postponed-rollbacks";

	// Reserved key for the entry count; its value is an int, not a serialized PostponedRollback,
	// so full scans must skip it.
	private static final String COUNT_KEY = "##count##";

	/** Sole constructor. */
	public PostponedRollbackIndex(IStore store) {
		super(store);
	}

	/** Returns the number of currently stored rollbacks. */
	public int getEntryCount() throws StorageException {
		byte[] value = store.getWithString(COUNT_KEY);
		// A missing counter means nothing has been inserted yet, so the count is zero.
		if (value == null) {
			return 0;
		}
		return ByteArrayUtils.byteArrayToInt(value);
	}

	/**
	 * Stores a new {@link PostponedRollback} to the index from the given {@link RollbackRequest}. Requests with
	 * identical fields are ignored.
	 */
	public void insertPostponedRollback(RollbackRequest rollbackRequest) throws StorageException {
		// Requests flagged as never to be postponed are rejected with an exception rather than
		// silently dropped.
		if (rollbackRequest.neverPostpone()) {
			throw new IllegalArgumentException("Cannot postpone request: %s".formatted(rollbackRequest));
		}
		// The duplicate check scans and deserializes every stored entry, so each insert costs time
		// linear in the index size.
		if (isAlreadyContained(rollbackRequest)) {
			return;
		}

		PostponedRollback postponedRollback = PostponedRollback.of(rollbackRequest);
		// The entry is written outside the lock, while the read-modify-write of the counter
		// happens inside performWithLock.
		store.putWithString(postponedRollback.id, StorageUtils.serialize(postponedRollback));
		store.performWithLock(() -> store.putWithString(COUNT_KEY, ByteArrayUtils.intToByteArray(1 + getEntryCount())));
	}

	private boolean isAlreadyContained(RollbackRequest rollbackRequest) throws StorageException {
		for (PostponedRollback postponedRollback : getAllPostponedRollbacks()) {
			// Only reason and commit set are compared; id and timestamp are not, so a new request
			// with a different id but the same content is ignored.
			if (rollbackRequest.reason().equals(postponedRollback.reason)
					&& rollbackRequest.rollbackCommits().equals(postponedRollback.rollbackCommits)) {
				// Ignore rollbacks with identical fields
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether this index has an entry with the given reason.
	 */
	public boolean hasEntryWithSameReason(String reason) throws StorageException {
		// Compares reasons only, ignoring commit sets; a null argument throws
		// NullPointerException.
		for (var postponedRollback : getAllPostponedRollbacks()) {
			if (reason.equals(postponedRollback.reason)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get a {@link PostponedRollback} by (its) key.
	 */
	public Optional<PostponedRollback> getPostponedRollbackById(String id) throws StorageException {
		byte[] value = store.getWithString(id);
		if (value == null) {
			return Optional.empty();
		} else {
			// The key is the request id string that PostponedRollback.of assigned at insert time.
			return Optional.of(StorageUtils.deserialize(value));
		}
	}

	/**
	 * Returns a list of all postponed rollbacks stored.
	 */
	public List<PostponedRollback> getAllPostponedRollbacks() throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		// An empty start key scans the whole store, so the counter entry comes back too and is
		// filtered out below.
		store.scan(new byte[0], new KeyValueCollectingCallback(entries));

		List<PostponedRollback> result = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			// Keys are decoded as strings and compared with the reserved count key; every other
			// value is deserialized as a PostponedRollback.
			if (!COUNT_KEY.equals(StringUtils.bytesToString(entries.getFirst(i)))) {
				result.add(StorageUtils.deserialize(entries.getSecond(i)));
			}
		}
		return result;
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<String> toDelete = new ArrayList<>();
		PairList<String, byte[]> toUpdate = new PairList<>();

		// The count is recomputed rather than adjusted. For example, with three entries where one
		// loses all its commits and one loses one of two, toDelete holds one id, toUpdate holds
		// one entry, and newCount ends at 2.
		int newCount = 0;

		for (PostponedRollback postponedRollback : getAllPostponedRollbacks()) {
			// A commit is dropped when its branch is in the map and its timestamp is at or after
			// that branch's value. For example, with {main -> 100}, main@100 and main@150 are
			// dropped, while main@99 and commits on other branches stay.
			PostponedRollback updatedRollback = postponedRollback
					.withoutCommitsMatching(commit -> timestampByBranch.containsKey(commit.getBranchName())
							&& commit.getTimestamp() >= timestampByBranch.get(commit.getBranchName()));
			// Entries with no commits left are removed entirely.
			if (updatedRollback.rollbackCommits.isEmpty()) {
				toDelete.add(postponedRollback.id);
			} else if (postponedRollback.rollbackCommits.size() != updatedRollback.rollbackCommits.size()) {
				toUpdate.add(updatedRollback.id, StorageUtils.serialize(updatedRollback));
				newCount++;
			} else {
				newCount++;
			}
		}

		if (!toDelete.isEmpty()) {
			store.removeWithStrings(toDelete);
		}
		// The counter goes in the same batch as the updates, so putWithStrings runs even when no
		// entry changed.
		toUpdate.add(COUNT_KEY, ByteArrayUtils.intToByteArray(newCount));
		store.putWithStrings(toUpdate);
	}

	/** Removes the {@link PostponedRollback} from storage. */
	public void removePostponedRollback(String id) throws StorageException {
		// Unknown ids return early, so the counter is not decremented for entries that never
		// existed.
		byte[] value = store.getWithString(id);
		if (value == null) {
			return;
		}

		store.removeWithString(id);
		// The decremented count is clamped at zero.
		store.performWithLock(() -> store.putWithString(COUNT_KEY,
				ByteArrayUtils.intToByteArray(Math.max(0, getEntryCount() - 1))));
	}

	/**
	 * Delayed Rollback object.
	 */
	@IndexValueClass
	public static class PostponedRollback implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The key string used in the index. */
		@JsonProperty
		public final String id;

		/** Time when the {@link PostponedRollback} was created. */
		@JsonProperty
		public final long timestamp;

		/** See {@link RollbackRequest#reason()}. */
		@JsonProperty
		public final String reason;

		/** See {@link RollbackRequest#rollbackCommits()}. */
		@JsonProperty
		public final Set<CommitDescriptor> rollbackCommits;

		/**
		 * Set.copyOf makes an unmodifiable copy, so callers cannot change an entry's commits; it
		 * throws on null elements.
		 */
		private PostponedRollback(String id, long timestamp, String reason, Set<CommitDescriptor> rollbackCommits) {
			this.id = id;
			this.timestamp = timestamp;
			this.reason = reason;
			this.rollbackCommits = Set.copyOf(rollbackCommits);
		}

		/**
		 * The timestamp records when the entry was postponed, not when the request was made.
		 */
		private static PostponedRollback of(RollbackRequest rollbackRequest) {
			return new PostponedRollback(rollbackRequest.id().toString(), DateTimeUtils.millisNow(),
					rollbackRequest.reason(), rollbackRequest.rollbackCommits());
		}

		/**
		 * Builds a new entry with the same id, timestamp and reason, keeping only commits the
		 * predicate rejects; the original is left unchanged.
		 */
		private PostponedRollback withoutCommitsMatching(Predicate<? super CommitDescriptor> predicate) {
			Set<CommitDescriptor> newRollbackCommits = rollbackCommits.stream().filter(predicate.negate())
					.collect(Collectors.toSet());
			return new PostponedRollback(id, timestamp, reason, newRollbackCommits);
		}

	}
}
