package com.melnevo.index.repository.base;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.jetbrains.annotations.ApiStatus;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Index storing the history of branch pointers for each repository. */
@Index(
		name = BranchPointerHistoryIndex.PLACEHOLDER,
		valueClasses = { String.class, Instant.class },
		options = { EStorageOption.BACKUP, EStorageOption.COMMIT_ISOLATED, EStorageOption.NO_ROLLBACK })
@NullMarked
@ApiStatus.Experimental
public class BranchPointerHistoryIndex implements IProjectIndexWithDynamicName {

	/** The placeholder value for the dynamic name of this index. */
	public static final String PLACEHOLDER = "branch-pointer-history-placeholder";

	/** Timestamp which marks the top entry in the history of a branch, i.e. always the latest one. */
	private static final Instant TOP = DateTimeUtils.MAX_SAFE_INSTANT;

	/**
	 * Branch pointer indicating that a branch was deleted. See
	 * {@link #recordBranchDeletion(String, Instant)}.
	 */
	public static final String DELETED_REVISION = "##deleted##";

	/** Returns the index name of this index for the given repository ID. */
	public static String getIndexName(String repositoryId) {
		return IProjectIndexWithDynamicName.createIndexName(repositoryId, PLACEHOLDER);
	}

	/** Name for this index, which is repository-specific. */
	private @Nullable String name;

	/**
	 * Keyset index with all branches indicating which of them are currently "active", i.e. have not yet been deleted.
	 */
	private final KeysOnlyIndex<String> activeBranches;

	/**
	 * Keyset index with all branches indicating which of them are currently "inactive".
	 */
	private final KeysOnlyIndex<String> inactiveBranches;

	/**
	 * Factory for the actual branch index, mapping branch name to a sorted set of (timestamp, branch pointer) as a key-
	 * value index.
	 */
	private final Function<String, SimpleCrudIndex<Instant, String>> branchIndexFactory;

	/**
	 * Creates the branch pointer history index. The provided store is expected to be for a single repository.
	 */
	public BranchPointerHistoryIndex(IStore store) {
		// The partition prefixes "ab", "ib" and "v" separate the three data sets inside the one
		// repository store. Changing them would hide data already stored under the old prefixes.
		activeBranches = KeysOnlyIndex.forString(new DelegatingPartitionStore(store, "ab"));
		inactiveBranches = KeysOnlyIndex.forString(new DelegatingPartitionStore(store, "ib"));
		DelegatingPartitionStore valueStore = new DelegatingPartitionStore(store, "v");
		// Timestamps are stored as Unix time in milliseconds.
		branchIndexFactory = branch -> new SimpleCrudIndex<>(new DelegatingPartitionStore(valueStore, branch),
				ISerializer.of(Instant::toEpochMilli, Instant::ofEpochMilli).andThen(ISerializer.forLong()),
				ISerializer.forString());
	}

	@Override
	public String getName() {
		// The name is assigned after construction through setName, so calling getName before that
		// fails.
		if (name == null) {
			throw new IllegalStateException("Name was not set");
		}
		return name;
	}

	@Override
	public void setName(String indexName) {
		name = indexName;
	}

	/** Returns the branch index for the given branch. */
	private SimpleCrudIndex<Instant, String> getBranchIndex(String branch) {
		return branchIndexFactory.apply(branch);
	}

	/**
	 * Records that the given revision is now the tip of the given branch, starting at the given timestamp. If the
	 * revision is already the tip, nothing happens.
	 */
	public void recordBranchRevision(String branch, String revision, Instant timestamp) throws StorageException {
		runLocked(branch, () -> recordBranchRevisionLocked(branch, revision, timestamp));
	}

	private void recordBranchRevisionLocked(String branch, String revision, Instant timestamp) throws StorageException {
		SimpleCrudIndex<Instant, String> branchIndex = getBranchIndex(branch);
		// The TOP entry always mirrors the latest recorded revision, so comparing against it makes
		// repeated calls with the current tip a no-op. When the branch has no history yet, the
		// check is empty and the revision is recorded.
		if (branchIndex.get(TOP).filter(revision::equals).isEmpty()) {
			// A second revision recorded with the same timestamp overwrites the earlier history
			// entry for that instant.
			branchIndex.put(timestamp, revision);
			// Very important to update this pointer after inserting the actual change. Otherwise, concurrent readers
			// can observe that the change is already being processed while the actual data is not there yet.
			branchIndex.put(TOP, revision);

			// The active and inactive key sets are kept disjoint. Every branch with history sits
			// in exactly one of them, chosen by whether its latest revision is the deletion
			// marker.
			if (DELETED_REVISION.equals(revision)) {
				activeBranches.removeKey(branch);
				inactiveBranches.storeKey(branch);
			} else {
				activeBranches.storeKey(branch);
				inactiveBranches.removeKey(branch);
			}
		}
	}

	/** Records that the given branch was deleted at the given time. */
	public void recordBranchDeletion(String branch, Instant timestamp) throws StorageException {
		recordBranchRevision(branch, DELETED_REVISION, timestamp);
	}

	/** Retrieves all branches that were ever known. */
	public Set<String> getAllBranches() throws StorageException {
		// The two key sets are disjoint, so the union holds each known branch once. Branches
		// removed through clearBranchHistory are no longer included.
		return Stream.of(activeBranches.listKeys(), inactiveBranches.listKeys()).flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}

	/** Retrieves all active branches, i.e. those the last entry of which is not marked as deleted. */
	public Set<String> getActiveBranches() throws StorageException {
		return new HashSet<>(activeBranches.listKeys());
	}

	/** Retrieves the branch pointer history for the given branch. */
	public NavigableMap<Instant, String> getBranchPointerHistory(String branch) throws StorageException {
		// TOP duplicates the latest revision, so it is left out. Keys are unique in the index, so
		// the merger should never run.
		return getBranchIndex(branch).getEntries().stream().filter(p -> !TOP.equals(p.getFirst()))
				.collect(Collectors.toMap(ImmutablePair::getFirst, ImmutablePair::getSecond,
						CollectionUtils.throwingMerger(ignored -> "unknown"), TreeMap::new));
	}

	/** Retrieves the branch pointer history for all branches. */
	public Map<String, NavigableMap<Instant, String>> getBranchPointerHistory() throws StorageException {
		Set<String> allBranches = getAllBranches();
		Map<String, NavigableMap<Instant, String>> result = HashMap.newHashMap(allBranches.size());
		for (String branch : allBranches) {
			result.put(branch, getBranchPointerHistory(branch));
		}
		return result;
	}

	/** Deletes records of branch pointer history for entries older than the given timestamp. */
	public void truncateHistory(Instant minimumTimestamp) throws StorageException {
		// Branches are listed before any lock is taken, so a branch created concurrently may be
		// skipped by this pass.
		Set<String> branches = getAllBranches();
		for (String branch : branches) {
			truncateBranchHistory(branch, minimumTimestamp);
		}
	}

	/** Deletes records of branch pointer history for entries older than the given timestamp. */
	public void truncateBranchHistory(String branch, Instant minimumTimestamp) throws StorageException {
		runLocked(branch, () -> truncateBranchHistoryLocked(branch, minimumTimestamp));
	}

	private void truncateBranchHistoryLocked(String branch, Instant minimumTimestamp) throws StorageException {
		SimpleCrudIndex<Instant, String> branchIndex = getBranchIndex(branch);

		NavigableMap<Instant, String> entries = new TreeMap<>();
		branchIndex.getEntries().forEach(entries::put);
		if (entries.isEmpty()) {
			return;
		}
		// TOP is a bookkeeping entry, not a history point. It must not count as a revision to
		// keep, or the deletion-skipping below could stop at it.
		entries.remove(TOP);

		// The first entry at or after the cutoff is kept. For example, with entries at 10, 20 and
		// 30 and a cutoff of 25, only 30 remains; with a cutoff of 20, 20 and 30 remain.
		Map.Entry<Instant, String> firstEntryToKeep = entries.ceilingEntry(minimumTimestamp);
		// Skip deleted entries, so the first kept entry is an actual revision.
		while (firstEntryToKeep != null && DELETED_REVISION.equals(firstEntryToKeep.getValue())) {
			firstEntryToKeep = entries.higherEntry(firstEntryToKeep.getKey());
		}

		// This also happens when every entry from the cutoff onward is a deletion marker. In that
		// case the branch disappears from both key sets.
		if (firstEntryToKeep == null) {
			// No non-deleted entry remains, so the whole history is removed.
			clearBranchHistory(branch);
			return;
		}

		// The set is exclusive of the first kept key, so that entry survives. TOP stays untouched
		// because it was removed from the local map only.
		NavigableSet<Instant> toDelete = entries.navigableKeySet().headSet(firstEntryToKeep.getKey(), false);
		if (toDelete.isEmpty()) {
			return;
		}
		branchIndex.remove(toDelete);
	}

	/** Deletes the entire branch pointer history for the given branch. */
	public void clearBranchHistory(String branch) throws StorageException {
		runLocked(branch, () -> {
			getBranchIndex(branch).clear();
			activeBranches.removeKey(branch);
			inactiveBranches.removeKey(branch);
		});
	}

	/**
	 * All writes to the underlying store are coordinated via a per-branch lock of the {@link #activeBranches} index.
	 */
	private <T extends Exception> void runLocked(String branch, RunnableWithException<T> lockedOperation) throws T {
		// Locking is keyed by branch name, so writes to different branches can run concurrently.
		activeBranches.runLocked(branch, lockedOperation);
	}

	/** Deletes all data in the branch index. */
	public void clear() throws StorageException {
		// Each branch is cleared under its own lock, not under one lock for the whole index.
		for (String branch : getAllBranches()) {
			clearBranchHistory(branch);
		}
	}

}
