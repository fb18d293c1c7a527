package com.melnevo.core.runtime.impl.rollback;

import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.precommit.PreCommitUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Index that tracks the rollback runs that have been executed.
 */
@Index(name = RollbackLogIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK,
		EStorageOption.COMPRESSED }, valueClasses = { RollbackLogIndex.RollbackLogEntry.class })
public class RollbackLogIndex extends IndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "rollback-log";

	/** Lock name to prevent concurrent inserts. */
	private static final String WRITE_LOCK_NAME = "insert-lock";

	/** Constructor */
	public RollbackLogIndex(IStore store) {
		super(store);
	}

	/**
	 * Snapshot of a rollback run, capturing the relevant information.
	 */
	@IndexValueClass
	public static class RollbackLogEntry implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** Number of branches that were affected by the rollback */
		private final int affectedBranchCount;

		/** Timestamp when this rollback was executed */
		private final long timestamp;

		/** Affected branches. */
		private final List<String> affectedBranches;

		/** Execution time of the rollback in seconds. */
		private final double executionTimeSeconds;

		/** Number of entries that were rolled back per {@link ECommitTreeNodeState}. */
		private final CounterSet<ECommitTreeNodeState> rolledBackStateCount;

		/**
		 * Timestamp of the first affected commit.
		 */
		private final long minimalTimestamp;

		/**
		 * ID of the rollback.
		 */
		private final UUID rollbackId;

		/** Constructor */
		public RollbackLogEntry(Collection<String> affectedBranches, CounterSet<ECommitTreeNodeState> rolledBackStateCount,
                                long minimalTimestamp, double executionTimeSeconds, UUID rollbackId) {
			this.rollbackId = rollbackId;
			// This is the creation time of the entry, which may differ from its index key time.
			this.timestamp = System.currentTimeMillis();
			this.affectedBranchCount = affectedBranches.size();
			// Only the first 50 branch names are stored to keep the entry small, while
			// affectedBranchCount keeps the full number.
			this.affectedBranches = affectedBranches.stream().limit(50).collect(Collectors.toList());
			this.rolledBackStateCount = rolledBackStateCount;
			this.minimalTimestamp = minimalTimestamp;
			this.executionTimeSeconds = executionTimeSeconds;
		}

		/**
		 * Returns the timestamp when this rollback was executed
		 */
		public long getTimestamp() {
			return timestamp;
		}
		/** Returns the minimal timestamp */
		public long getMinimalTimestamp() {
			return minimalTimestamp;
		}

		/** Returns the execution time in seconds. */
		public double getExecutionTimeSeconds() {
			return executionTimeSeconds;
		}

		/** Returns the number of affected branches. */
		public int getAffectedBranchCount() {
			return affectedBranchCount;
		}

		/** Returns the first 50 affected branches. */
		public List<String> getAffectedBranches() {
			return affectedBranches;
		}

		/** Returns the number of rolled back commit nodes per state. */
		public CounterSet<ECommitTreeNodeState> getRolledBackStateCount() {
			return rolledBackStateCount;
		}

		/** Returns the ID of the rollback. */
		public UUID getRollbackId() {
			return rollbackId;
		}

		/** Returns whether this is a precommit-only rollback. */
		public boolean isPrecommitRollback() {
			// An entry counts as precommit only when exactly one branch was affected and that
			// branch is a precommit branch; with a count of one, the stored list has an element.
			return affectedBranchCount == 1 && PreCommitUtils.isPreCommitBranch(affectedBranches.get(0));
		}
	}

	/** Adds a new entry to the index with the current time as key. */
	public void addLogEntry(RollbackLogEntry entry) throws StorageException {
		// The named lock serializes inserts so two writers cannot both find the same free time
		// key.
		Lock lock = store.obtainLock(WRITE_LOCK_NAME);
		lock.lock();
		try {
			long time = System.currentTimeMillis();
			// Keys are millisecond times; on a collision the key moves up by 1 ms until it is
			// free, so entries made in the same millisecond get distinct keys.
			while (store.get(ByteArrayUtils.longToByteArray(time)) != null) {
				time++;
			}
			store.put(ByteArrayUtils.longToByteArray(time), StorageUtils.serialize(entry));
		} finally {
			lock.unlock();
		}
	}

	/** Returns all log entries. */
	public List<RollbackLogEntry> getAllEntries() throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		KeyValueCollectingCallback callback = new KeyValueCollectingCallback(keysValues);

		store.scan(new byte[0], callback);

		// Values come out in the store's key order; keys are never filtered, so every value must
		// be a serialized entry.
		return CollectionUtils.mapWithException(keysValues.getSecondList(), StorageUtils::deserialize);
	}
}
