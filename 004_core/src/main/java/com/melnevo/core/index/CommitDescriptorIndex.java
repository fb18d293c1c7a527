package com.melnevo.core.index;

import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * An index for {@link CommitDescriptor}s.
 * <p>
 * This is a normal index which stores non-historized values to allow for deleting indexed commits during rollback
 * behavior.
 */
@Index(name = CommitDescriptorIndex.NAME, options = {EStorageOption.COMMIT_ISOLATED}, valueClasses = {
		ParentedCommitDescriptor.class})
public class CommitDescriptorIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** The name of this index. */
	public static final String NAME = "commit-descriptors";

	/** Creates a new {@link CommitDescriptorIndex} instance. */
	public CommitDescriptorIndex(IStore store) {
		super(store);
	}

	/** Opens a commit descriptor index with the passed, opened index layer and the corresponding project id. */
	public static CommitDescriptorIndex open(IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		// Maintenance pseudo-projects get a throwaway in-memory store, so nothing inserted for
		// them is persisted and every lookup starts empty.
		if (SchedulingConstants.isMaintenance(projectId)) {
			return new CommitDescriptorIndex(new InMemoryStore());
		}

		return indexLayer.openNonHistorizedProjectIndex(CommitDescriptorIndex.class, projectId);
	}

	/**
	 * Inserts the given commit. Clears any members of the {@link ParentedCommitDescriptor} which might have been set
	 * to "null".
	 *
	 * @throws CCSMAssertionException
	 * 		if any of the parents does not exist or if the passed commit is a parent of itself
	 * @throws StorageException
	 * 		if something goes wrong with the underlying store
	 */
	public void insertCommit(ParentedCommitDescriptor commit) throws StorageException {
		// Parents must already be stored, so commits have to be inserted oldest first; a commit
		// whose parent is missing or is the commit itself is rejected before anything is written.
		for (CommitDescriptor parent : commit.getParentCommits()) {
			CCSMAssert.isFalse(parent.equals(commit), "May not be parent of itself!");
			CCSMAssert.isNotNull(getCommit(parent), "Encountered non-existing parent " + parent + " of commit "
					+ commit);
		}

		// clear "null"-members
		commit = ParentedCommitDescriptor.cleanCopyOf(commit);

		// The key is branch name plus timestamp, so inserting a second commit with the same branch
		// and timestamp overwrites the first.
		store.put(commit.toBranchTimestampKey(), StorageUtils.serialize(commit));
	}

	/**
	 * Retrieve a {@link ParentedCommitDescriptor} using the information in the given {@link CommitDescriptor}.
	 */
	public @Nullable ParentedCommitDescriptor getCommit(CommitDescriptor commit) throws StorageException {
		return StorageUtils.deserialize(store.get(commit.toBranchTimestampKey()));
	}

	/**
	 * Retrieve all commits of the given list. Result will be returned in the same order as the given list.
	 */
	public List<ParentedCommitDescriptor> getCommits(List<CommitDescriptor> commits) throws StorageException {
		// The result has one entry per requested key, in request order; entries for keys not in
		// the store come from deserializing a missing value.
		return getCommitsForKeys(CollectionUtils.map(commits, CommitDescriptor::toBranchTimestampKey));
	}

	/**
	 * Attempt to resolve all commits of the given list of serialized {@link CommitDescriptor}s.
	 */
	private List<ParentedCommitDescriptor> getCommitsForKeys(List<byte[]> keys) throws StorageException {
		return CollectionUtils
				.mapWithException(store.get(keys), value -> StorageUtils.deserialize((byte[]) value));
	}

	/**
	 * Returns all commits stored in this index.
	 */
	public List<ParentedCommitDescriptor> getAllCommits() throws StorageException {
		return getCommitsForKeys(StorageUtils.listKeys(store));
	}

	/**
	 * Retrieves all commits of the given branch name. The resulting list is sorted by timestamp.
	 */
	public List<ParentedCommitDescriptor> getCommitsForBranch(@NonNull String branchName) throws StorageException {
		List<ParentedCommitDescriptor> commits = new ArrayList<>();
		// The callback may run on several threads, and storage errors raised inside it are held
		// and rethrown by throwCaughtException after the scan.
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// The prefix scan also matches branches whose name starts with this one, such as
				// "main" and "main2"; only keys of exactly branch-plus-timestamp length belong to
				// this branch.
				if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
					commits.add(StorageUtils.deserialize(value));
				}
			}
		};

		store.scan(StringUtils.stringToBytes(branchName), callback);
		callback.throwCaughtException();

		// A store scan does not promise timestamp order, so the list is sorted here;
		// getLatestCommitForBranch relies on the last element being the newest.
		Collections.sort(commits);

		return commits;
	}

	/**
	 * Scanner which collects commit history information from the store. Scans only as far into the past as required,
	 * caches scanned commits to avoid duplicate scanning. Memorizes scanned parents to avoid re-scanning of the same
	 * timespans, at the cost of a small amount of memory on the heap. Objects of this class are re-usable but each run
	 * requires partially re-scanning again.
	 * <p>
	 * Scanning of commits is always ordered descendingly by timestamp!
	 */
	public class CommitHistoryScanner {

		/**
		 * The set of commits we have discovered from the index, but that we haven't had any parents for yet. This can
		 * be seen as a sorted (newest first) searchable set of commits by timestamp.
		 */
		private final PriorityQueue<CommitDescriptor> unresolvedCommits = new PriorityQueue<>(
				(commit1, commit2) -> -commit1.compareTo(commit2));

		/** The set of all commits that have been encountered, either in {@link #unresolvedCommits} or already resolved. */
		private final HashSet<CommitDescriptor> encounteredCommits = new HashSet<>();

		/** The serialized commits that have been read into memory. */
		private final HashMap<CommitDescriptor, byte[]> commitCache = new HashMap<>();

		/** The head commit from which to start the scanning. */
		private final CommitDescriptor latestCommitToConsider;

		/** The lower end of the desired timestamp range. */
		private long lowerTimestampBoundary;

		/**
		 * Flag indicating whether we already established the first commit of the collected history, which is not
		 * necessarily exactly at the desired timestamp.
		 */
		private boolean foundFirstCommit = false;

		/** Constructor. */
		private CommitHistoryScanner(CommitDescriptor latestCommitToConsider) {
			this.latestCommitToConsider = latestCommitToConsider;
			// The boundary starts at the head timestamp, so the first scan's range is measured
			// back from the head commit.
			this.lowerTimestampBoundary = latestCommitToConsider.getTimestamp();
		}

		/**
		 * Scans the commit history for a desired timespan of {@code timeRange} before the scanner's
		 * {@link #getLowerTimestampBoundary()}. The commits that are found are returned in descending timestamp order.
		 * <p>
		 * Note that this can lead to partially re-scanning commits, if the requested timerange is larger than any
		 * previous request. In this case all collected commits from the previous run will be returned as well and the
		 * {@link #getLowerTimestampBoundary()} will be adjusted.
		 */
		public void scanTimeRange(long timeRange, Consumer<ParentedCommitDescriptor> commitDescriptorConsumer)
				throws StorageException {
			CCSMAssert.isTrue(timeRange >= 0, "Can't scan negative time range.");
			// Clamped at 0 so a range larger than the boundary cannot produce a negative
			// timestamp; for example, boundary 100 and range 250 give 0.
			scanStartTimestamp(Math.max(0, this.lowerTimestampBoundary - timeRange), commitDescriptorConsumer);
		}

		/**
		 * Scans the commit history for commits that have a timestamp that is after the passed
		 * {@code lowerTimestampBoundary}. The commits that are found are returned in descending timestamp order.
		 * <p>
		 * Note that this can lead to partially re-scanning commits, if the requested timestamp is lower than any
		 * previous request. In this case all collected commits from the previous run will be returned as well and the
		 * {@link #getLowerTimestampBoundary()} will be adjusted.
		 */
		public void scanStartTimestamp(long lowerTimestampBoundary,
				Consumer<ParentedCommitDescriptor> commitDescriptorConsumer) throws StorageException {
			// The boundary may only move into the past; a later call with a higher timestamp would
			// skip commits that the queue has already passed.
			CCSMAssert.isTrue(this.lowerTimestampBoundary >= lowerTimestampBoundary, "Can't scan into the future");

			this.lowerTimestampBoundary = lowerTimestampBoundary;
			// The head's real commit is looked up only once, once a commit at or after the new
			// boundary exists; if nothing is found, later calls with an older boundary retry.
			loadFirstCommitIfNeeded();

			CommitDescriptor unresolvedCommit = unresolvedCommits.peek();
			// Only commits strictly newer than the boundary are emitted, so a commit exactly at
			// the boundary stays queued for a later, deeper scan.
			while ((unresolvedCommit != null) && (unresolvedCommit.getTimestamp() > this.lowerTimestampBoundary)) {
				ParentedCommitDescriptor resolvedCommit = getParentedCommit(unresolvedCommit);
				CCSMAssert.isNotNull(resolvedCommit,
						"Inconsistent commit cache or commit index encountered while collecting commit history.");

				commitDescriptorConsumer.accept(resolvedCommit);

				// Checking against encounteredCommits keeps a commit reached through several merge
				// parents from being queued or emitted twice.
				Set<CommitDescriptor> newCommits = CollectionUtils.differenceSet(resolvedCommit.getParentCommits(),
						encounteredCommits);
				unresolvedCommits.addAll(newCommits);
				encounteredCommits.addAll(newCommits);
				// Poll after adding the parents is safe because parents are older than their
				// child, so the head of the queue is still the commit just resolved.
				unresolvedCommits.poll();

				unresolvedCommit = unresolvedCommits.peek();
			}
		}

		/**
		 * Inserts the very first commit based on the passed root commit and timestamp.
		 */
		private void loadFirstCommitIfNeeded() throws StorageException {
			if (foundFirstCommit) {
				return;
			}

			Optional<CommitDescriptor> firstCommitInHistory = getFirstActualCommitBeforeOrAt(latestCommitToConsider,
					lowerTimestampBoundary);

			this.foundFirstCommit = firstCommitInHistory.isPresent();
			firstCommitInHistory.ifPresent(unresolvedCommits::add);
			firstCommitInHistory.ifPresent(encounteredCommits::add);
		}

		/**
		 * Returns the current lower boundary for the timestamp to consider in the history.
		 */
		public long getLowerTimestampBoundary() {
			return this.lowerTimestampBoundary;
		}

		private ParentedCommitDescriptor getParentedCommit(CommitDescriptor commitWithoutParents)
				throws StorageException {
			if (!commitCache.containsKey(commitWithoutParents)) {
				// One scan loads the whole branch from the boundary up to this commit, so later
				// parents on the same branch are served from the cache without another store
				// access.
				loadAllCommitsOnBranchIntoCache(commitWithoutParents, lowerTimestampBoundary, commitCache);
			}

			return StorageUtils.deserialize(commitCache.get(commitWithoutParents));
		}
	}

	/**
	 * Creates a new commit history iterator starting with the passed last commit to consider, which is the starting
	 * point for scanning of the history. Use {@link CommitHistoryScanner#scanTimeRange(long, Consumer)}
	 * or {@link CommitHistoryScanner#scanStartTimestamp(long, Consumer)} for scanning.
	 * 
	 * @see #getCommitHistory(CommitDescriptor, long) Convenience API for this method that produces the final result
	 *            list.
	 */
	public CommitHistoryScanner getCommitHistoryCollector(CommitDescriptor lastCommitToConsider) {
		return new CommitHistoryScanner(lastCommitToConsider);
	}

	/**
	 * Collects and returns all commits including their parents for the time span between the given lower timestamp
	 * boundary and the given last commit. This does return all parents, i.e. your TOD client needs to perform
	 * filtering of which changes to consider.
	 * <p>
	 * <b>Note:</b> This can be slow for very large time spans.
	 * 
	 * @param lastCommitToConsider
	 *            the commit at the end of the range (the head commit)
	 * @param lowerTimestampBoundary
	 *            all time stamps that are lower than this timestamp are out of scope and not returned.
	 */
	public List<ParentedCommitDescriptor> getCommitHistory(CommitDescriptor lastCommitToConsider,
			long lowerTimestampBoundary) throws StorageException {
		CommitHistoryScanner commitHistoryScanner = getCommitHistoryCollector(lastCommitToConsider);

		List<ParentedCommitDescriptor> result = new ArrayList<>();
		// Passing the span from the head timestamp to the boundary makes scanTimeRange's boundary
		// equal the given lowerTimestampBoundary.
		long timeRange = lastCommitToConsider.getTimestamp() - lowerTimestampBoundary;
		commitHistoryScanner.scanTimeRange(timeRange, result::add);

		// The scanner emits newest first, so the list is sorted back into ascending order before
		// it is returned.
		return CollectionUtils.sort(result);
	}

	/**
	 * Returns the latest commit on the given branch.
	 * 
	 * @throws StorageException
	 *             if something goes wrong with the underlying store.
	 */
	public Optional<ParentedCommitDescriptor> getLatestCommitForBranch(String branchName) throws StorageException {
		ParentedCommitDescriptor latestCommit = CollectionUtils.getLast(getCommitsForBranch(branchName));
		return Optional.ofNullable(latestCommit);
	}

	/**
	 * Collects and returns all commits linked to the given child commit by following only the first parent pointers.
	 * <p>
	 * The returned list contains all commits following all direct parent pointers until the commit timestamp is smaller
	 * than or equal to the timestamp range (meaning the returned range is exclusive).
	 * 
	 * @param child
	 *            the commit at the head of the returned range
	 * @param lowerTimestampBoundary
	 *            all time stamps that are lower than or equal to this timestamp are out of scope and not returned.
	 */
	public List<ParentedCommitDescriptor> getCommitHistoryWithFirstParentCommits(CommitDescriptor child,
			long lowerTimestampBoundary) throws StorageException {
		ArrayList<ParentedCommitDescriptor> parents = new ArrayList<>();
		ParentedCommitDescriptor current = getCommit(child);
		if (current != null) {
			parents.add(current);
		}

		HashMap<CommitDescriptor, byte[]> commitCache = new HashMap<>();
		while (current != null) {
			CommitDescriptor parentCommit = current.getFirstParentCommit();
			// A commit without parents is the root of the history, so the walk stops here.
			if (parentCommit == null) {
				break;
			}

			// lazy load all commits on branch to speed up next commit lookup
			if (!commitCache.containsKey(parentCommit)) {
				loadAllCommitsOnBranchIntoCache(parentCommit, lowerTimestampBoundary, commitCache);
			}

			// The parent is still missing after the load when it lies at or below the boundary or
			// is not stored, so the walk ends.
			if (!commitCache.containsKey(parentCommit)) {
				break;
			}

			current = StorageUtils.deserialize(commitCache.get(parentCommit));
			// The boundary is exclusive: a parent exactly at it is not added.
			if (current.getTimestamp() <= lowerTimestampBoundary) {
				break;
			}

			parents.add(current);
		}

		return parents;
	}

	/**
	 * Reads all commits from the given one backwards to the provided lowerTimestampBoundary. This method mutates
	 * "cache" in place.
	 */
	private void loadAllCommitsOnBranchIntoCache(CommitDescriptor child, long lowerTimestampBoundary,
			HashMap<CommitDescriptor, byte[]> cache) throws StorageException {
		String branchName = child.getBranchName();
		store.scan(new CommitDescriptor(branchName, lowerTimestampBoundary).toBranchTimestampKey(),
				child.cloneWithIncrementedTimestamp().toBranchTimestampKey(), (key, value) -> {
					if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
						// Scan callbacks may run at the same time, so writes to the shared map are
						// synchronized.
						synchronized (cache) {
							cache.put(CommitDescriptor.fromBranchTimestampKey(key), value);
						}
					}
				});
	}

	/**
	 * Returns the latest commit stored for the branch of the given commit with a timestamp between the given lower
	 * boundary and the timestamp of the given commit (inclusive). Might return the given commit itself.
	 */
	public Optional<CommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit,
			long lowerTimestampBoundary) throws StorageException {
		List<CommitDescriptor> keys = new ArrayList<>();

		long upperTimestampBoundary = commit.getTimestamp();
		// the upper bound of store.scanKeys() is exclusive. therefore, increment
		// to ensure we return the actual commit we have passed if it exists
		if (upperTimestampBoundary < Long.MAX_VALUE) {
			upperTimestampBoundary += 1;
		}

		String branchName = commit.getBranchName();
		store.scanKeys(new CommitDescriptor(branchName, lowerTimestampBoundary).toBranchTimestampKey(),
				new CommitDescriptor(branchName, upperTimestampBoundary).toBranchTimestampKey(), (key, value) -> {
					if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
						synchronized (keys) {
							keys.add(CommitDescriptor.fromBranchTimestampKey(key));
						}
					}
				});

		if (keys.isEmpty()) {
			return Optional.empty();
		}

		// The largest descriptor on the branch is the latest commit in the range, because all keys
		// share the branch and only the timestamp differs.
		return Optional.of(Collections.max(keys));
	}

	/**
	 * Returns true if the given key has exactly the length of a key consisting of the given branch name and a
	 * timestamp.
	 */
	static boolean keyLengthMatchesBranchNameLengthExactly(byte[] key, String branchName) {
		// The timestamp value is arbitrary; only the length of the key matters, since it is the
		// branch bytes plus a fixed-size timestamp.
		byte[] branchTimestampKeyFromBranchName = new CommitDescriptor(branchName, 1L).toBranchTimestampKey();
		// The last 8 byte of the timestamp length are not actually part of the branch name but instead simply the
		// number 1 in 8 bytes. Thus, we can simply compare the length of our key to this well-known part of the key.
		return key.length == branchTimestampKeyFromBranchName.length;
	}

	/**
	 * Returns all committed commits from startCommit inclusive to endCommit inclusive.
	 */
	public List<CommitDescriptor> getAllCommitsOnBranchBetweenInclusive(CommitDescriptor startCommit,
			CommitDescriptor endCommit) throws StorageException {
		CCSMAssert.isTrue(startCommit.getTimestamp() <= endCommit.getTimestamp(),
				"Start commit must be before end commit");
		CCSMAssert.isTrue(startCommit.getBranchName().equals(endCommit.getBranchName()),
				"Can only get commit range for one specific branch, however two different branches were given: " +
						startCommit.getBranchName() + ", " + endCommit.getBranchName());

		// Make scanKeys inclusive of endCommit. However, we have to avoid overflow first.
		if (endCommit.getTimestamp() < Long.MAX_VALUE) {
			endCommit = endCommit.cloneWithIncrementedTimestamp();
		}

		String branchName = startCommit.getBranchName();
		List<CommitDescriptor> commitDescriptors = new ArrayList<>();
		// The start key is used as is, so startCommit's timestamp is included; the exact length
		// check drops keys of branches that only share the prefix.
		store.scanKeys(startCommit.toBranchTimestampKey(), endCommit.toBranchTimestampKey(), (key, value) -> {
			if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
				synchronized (commitDescriptors) {
					commitDescriptors.add(CommitDescriptor.fromBranchTimestampKey(key));
				}
			}
		});

		return commitDescriptors;
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		if (timestampByBranch.isEmpty()) {
			return;
		}
		String branchName = Objects.requireNonNull(CollectionUtils.getAny(timestampByBranch.keySet()));

		// A single precommit branch is cleared completely, whatever cut-off timestamp was given.
		if (timestampByBranch.size() == 1 && PreCommitUtils.isPreCommitBranch(branchName)) {
			rollbackPrecommitBranch(branchName);
			return;
		}

		Set<CommitDescriptor> deleted = new HashSet<>();
		Set<CommitDescriptor> requiredParents = new HashSet<>();
		for (ParentedCommitDescriptor commit : getAllCommits()) {
			Long cutOffTimestamp = timestampByBranch.get(commit.getBranchName());
			// Commits newer than the cut-off of their branch are deleted; the parents of every
			// surviving commit are collected so a deletion cannot orphan a survivor.
			if (cutOffTimestamp != null && commit.getTimestamp() > cutOffTimestamp) {
				deleted.add(commit);
			} else {
				requiredParents.addAll(commit.getParentCommits());
			}
		}

		// If any deleted commit is still the parent of a kept commit, e.g. from a branch forked
		// after the cut-off, nothing is removed.
		if (!CollectionUtils.intersectionSet(deleted, requiredParents).isEmpty()) {
			throw new StorageException("Did not perform rollback as this would lead to missing parent commits.");
		}

		List<byte[]> deleteKeys = CollectionUtils.map(deleted, CommitDescriptor::toBranchTimestampKey);
		store.remove(deleteKeys);
	}

	/**
	 * Special rollback procedure for precommits, which removes all commits stored for the given precommit branch.
	 */
	private void rollbackPrecommitBranch(String branchName) throws StorageException {
		List<byte[]> toDelete = new ArrayList<>();
		byte[] prefix = Objects.requireNonNull(StringUtils.stringToBytes(branchName));
		// Key length is the branch bytes plus an 8-byte timestamp; longer keys belong to branches
		// that only share the prefix.
		int expectedLength = prefix.length + Long.BYTES;
		this.store.scanKeys(prefix, (key, value) -> {
			if (key.length == expectedLength) {
				synchronized (toDelete) {
					toDelete.add(key);
				}
			}
		});
		// An empty key list is not passed to the store.
		if (!toDelete.isEmpty()) {
			this.store.remove(toDelete);
		}
	}

}
