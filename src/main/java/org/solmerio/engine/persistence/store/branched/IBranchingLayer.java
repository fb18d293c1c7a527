package org.solmerio.engine.persistence.store.branched;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Handles the branches and commits of a branched store on top of a plain {@link IStore}. Each commit belongs to a
 * branch and has a timestamp; reading at a timestamp sees the newest commit of the branch at or before it, and a commit
 * sees the data of its parent commit, so a branch sees its parent branch's history up to its branch point.
 */
public interface IBranchingLayer {

	/** Creates the branching layer with the plain data layout on top of the given store. */
	static IBranchingLayer create(IStore store) {
		return new CommitLayeringBranchingLayer(store, new PlainCommitLayeringDataLayout());
	}

	/**
	 * Creates the branching layer for a store of the given schema entry. The store must already have the options of
	 * the entry applied that lie below the branching layer (see
	 * {@link org.solmerio.engine.persistence.index.schema.IndexSchema#applyStoreOptions}). All entries use the plain
	 * data layout.
	 */
	static IBranchingLayer create(IStore store, @SuppressWarnings("unused") SchemaEntry<?> schemaEntry) {
		// the layer's own keys (branches and commits) hold no abbreviated strings, so its range queries are sound
		store.getCapability(IAbbreviationStoreCapability.class)
				.ifPresent(capability -> capability.setAllowRangeQueries(true));
		return create(store);
	}

	/**
	 * Opens the store for the given access: reading at a timestamp or the head of a branch, or in write mode writing
	 * into the commit at the write timestamp (see {@link HistoryAccessOption#readHeadWriteTimestamp(String, long)}).
	 * Unbranched access uses the empty branch name.
	 */
	IStore openStore(HistoryAccessOption historyAccessOption) throws StorageException;

	/** Returns whether a commit exists exactly at the given branch and timestamp. */
	boolean commitExists(String branchName, long timestamp) throws StorageException;

	/** Returns whether a commit exists exactly at the given commit's branch and timestamp. */
	default boolean commitExists(CommitDescriptor commit) throws StorageException {
		return commitExists(commit.getBranchName(), commit.getTimestamp());
	}

	/** Returns whether the branch has any commit. */
	boolean hasBranch(String branchName) throws StorageException;

	/** Returns whether the store has no commits at all. */
	boolean isEmpty() throws StorageException;

	/** Returns the commit at exactly the given branch and timestamp, or <code>null</code>. */
	@Nullable
	IBranchCommitInfo readCommit(String branchName, long timestamp) throws StorageException;

	/** Returns the head commit of the branch, or <code>null</code> if the branch has no commits. */
	@Nullable
	IBranchCommitInfo readHeadCommit(String branchName) throws StorageException;

	/** Returns the newest commit of the branch at or before the timestamp, or <code>null</code> if there is none. */
	@Nullable
	IBranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp) throws StorageException;

	/** Returns the newest commit on the commit's branch at or before its timestamp. */
	default Optional<CommitDescriptor> getNewestCommitBeforeOrAt(CommitDescriptor commit) throws StorageException {
		return Optional.ofNullable(getNewestCommitBeforeOrAt(commit.getBranchName(), commit.getTimestamp()))
				.map(IBranchCommitInfo::toCommitDescriptor);
	}

	/** Returns the infos of all commits. */
	List<IBranchCommitInfo> getCommitInfos() throws StorageException;

	/** Returns the infos of all commits of the given branch. */
	List<IBranchCommitInfo> getCommitInfosForBranch(String branchName) throws StorageException;

	/** Returns branch and timestamp of all commits. */
	PairList<String, Long> getAllBranchNamesAndTimestamps() throws StorageException;

	/**
	 * Returns for each branch/timestamp pair the stored value of the key as seen at the newest commit of the branch
	 * at or before the timestamp: <code>null</code> if there is none, a tombstone (see {@link #isTombStone(byte[])})
	 * if the key was removed, else the value.
	 */
	List<byte @Nullable []> getValues(PairList<String, Long> branchNamesAndTimestamps, byte[] key)
			throws StorageException;

	/** Like {@link #getValues(PairList, byte[])} for the branches and timestamps of the given commits. */
	default List<byte @Nullable []> getValues(List<CommitDescriptor> commits, byte[] key) throws StorageException {
		PairList<String, Long> branchNamesAndTimestamps = new PairList<>(commits.size());
		for (CommitDescriptor commit : commits) {
			branchNamesAndTimestamps.add(commit.getBranchName(), commit.getTimestamp());
		}
		return getValues(branchNamesAndTimestamps, key);
	}

	/** Returns whether a value returned by {@link #getValues(PairList, byte[])} marks a removed key. */
	default boolean isTombStone(byte @Nullable [] value) {
		return BranchCommitReadingStore.isTombStone(value);
	}

	/**
	 * Rolls each given branch back to the given timestamp: its commits after the timestamp are deleted and its head
	 * pointer is moved to the newest remaining commit.
	 */
	void performRollback(Map<String, Long> timestampByBranch) throws StorageException;

	/**
	 * Calls the consumer for every key that is set (not removed) in any commit, once per commit setting it. May be
	 * called from several threads.
	 */
	void scanAllKeysInAllCommits(Consumer<byte[]> keyConsumer) throws StorageException;

	/**
	 * Removes the deduplicated values that no entry of any commit references any more, e.g. after commits were
	 * deleted by a rollback. The cancelable is checked between the commits. Returns the number of removed values.
	 */
	long removeOrphanedDataEntries(ICancelable cancelable) throws StorageException, ExecutionCanceledException;
}
