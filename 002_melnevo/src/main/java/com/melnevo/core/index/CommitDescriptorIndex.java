package com.melnevo.core.index;

import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.SequencedSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.ICommitRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.compare.ComparableUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Project-specific index for all commit descriptors of a project.
 * <p>
 * The index stores {@link ParentedCommitDescriptor}s and maps them from their commit descriptors (branch and
 * timestamp). Iteration of the index happens per branch in the order of the timestamps.
 *
 * @see ParentedCommitDescriptor
 */
@Index(name = CommitDescriptorIndex.NAME, valueClasses = ParentedCommitDescriptor.class, options = EStorageOption.COMMIT_ISOLATED)
public class CommitDescriptorIndex extends IndexBase implements ICommitRollbackableIndex, IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "commit-descriptors";

	/**
	 * Values are written in a compact form. Every entry read back through this index must have
	 * been written with the same serializer, or deserialization fails.
	 */
	private static final CompactParentedCommitDescriptorSerializer VALUE_SERIALIZER = new CompactParentedCommitDescriptorSerializer();

	/**
	 * The key serializer. Compact and descriptive serialization is necessary here, as the serialized keys must have
	 * the branch of the commit as first element to be able to scan the index in the order of timestamps per branch.
	 */
	private static final ICommitDescriptorSerializer KEY_SERIALIZER = ICommitDescriptorSerializer.BranchTimestamp.COMPACT;

	/**
	 * Constructor.
	 */
	public CommitDescriptorIndex(IStore store) {
		super(store);
	}

	/**
	 * Opens a commit descriptor index. This method takes care of which type of store to open based on the specified
	 * {@link IProjectId}.
	 */
	public static CommitDescriptorIndex open(IndexLayer indexLayer, IProjectId projectId) throws StorageException {

		// Maintenance projects get a fresh in-memory store on each call, so commits inserted there
		// are not persisted and are not shared between separately opened instances.
		if (SchedulingConstants.isMaintenance(projectId)) {
			return new CommitDescriptorIndex(new InMemoryStore());
		}

		// This index is never historized
		return indexLayer.openNonHistorizedProjectIndex(CommitDescriptorIndex.class, projectId);
	}

	/**
	 * Returns the serialized key from the given {@link CommitDescriptor}.
	 */
	@VisibleForTesting
	static byte @NonNull [] serializeKey(CommitDescriptor commit) {
		return KEY_SERIALIZER.serialize(commit);
	}

	/** Returns a list of serialized keys of the given {@link CommitDescriptor}s. */
	private static @NonNull List<byte[]> serializeKeys(Collection<CommitDescriptor> keys) throws StorageException {
		return KEY_SERIALIZER.serializeAll(keys);
	}

	/** Deserializes a key byte array into a commit descriptor. */
	private static @NonNull CommitDescriptor deserializeKey(byte[] key) {
		return KEY_SERIALIZER.deserialize(key);
	}

	/**
	 * Inserts a single commit into the index. This method also verifies that all
	 * parent commits already exist in the index
	 */
	public void insertCommit(ParentedCommitDescriptor commit) throws StorageException {

		// Parents must be inserted before their children. Otherwise the assertion fails and
		// nothing is written, which keeps every stored parent reference resolvable by later
		// history scans.
		for (CommitDescriptor parent : commit.getParentCommits()) {
			CCSMAssert.isNotNull(getCommit(parent), "Encountered non-existing parent " + parent + " of commit " +
					commit);
		}

		// A put with an existing branch/timestamp key overwrites the stored descriptor, so
		// re-inserting the same commit replaces its parent list.
		store.put(serializeKey(commit.getCommit()), VALUE_SERIALIZER.serialize(commit));
	}

	/**
	 * Returns the commit for the {@link CommitDescriptor}
	 */
	public @Nullable ParentedCommitDescriptor getCommit(CommitDescriptor commit) throws StorageException {

		byte[] value = store.get(serializeKey(commit));
		if (value == null) {
			return null;
		}
		return VALUE_SERIALIZER.deserialize(value);
	}

	/**
	 * Resolves a list of commits. The list of commits may contain <code>null</code> entries for non-existing commits.
	 */
	public List<@Nullable ParentedCommitDescriptor> getCommits(Collection<CommitDescriptor> commits)
			throws StorageException {

		return getCommitsForKeys(serializeKeys(commits));
	}

	/** Retrieves values for the given keys and deserializes them */
	private List<@Nullable ParentedCommitDescriptor> getCommitsForKeys(List<byte[]> keys) throws StorageException {
		// The store returns one value per key in the same order, so the result lines up index by
		// index with the requested commits. Missing entries stay as null placeholders instead of
		// being dropped.
		List<byte @Nullable []> values = store.get(keys);
		List<ParentedCommitDescriptor> result = new ArrayList<>(values.size());
		for (byte[] value : values) {
			if (value == null) {
				result.add(null);
			} else {
				result.add(VALUE_SERIALIZER.deserialize(value));
			}
		}

		return result;
	}

	/**
	 * Scans the complete index for all existing commits and remembers them in the listed order.
	 */
	public List<ParentedCommitDescriptor> getAllCommits() throws StorageException {
		List<ParentedCommitDescriptor> result = new ArrayList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				result.add(VALUE_SERIALIZER.deserialize(value));
			}
		};

		// scanning with an empty prefix covers the whole index
		store.scan(new byte[0], callback);
		// Exceptions thrown inside the callback are only collected there. Rethrowing them here
		// stops a failed scan from returning a partial list as if it were complete.
		callback.throwCaughtException();
		return result;
	}

	/**
	 * Returns the commit history (sorted by timestamp) for the given branch.
	 */
	public List<ParentedCommitDescriptor> getCommitsForBranch(@NonNull String branchName) throws StorageException {

		List<ParentedCommitDescriptor> commits = new ArrayList<ParentedCommitDescriptor>();

		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// A prefix scan on "main" also matches keys of a branch such as "main2". Only keys
				// whose length equals the length of a "main" key belong to the requested branch.
				if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
					commits.add(VALUE_SERIALIZER.deserialize(value));
				}
			}
		};

		store.scan(StringUtils.stringToBytes(branchName), callback);

		callback.throwCaughtException();

		// The scan callback may be invoked concurrently, so the collection order is not relied
		// upon. Sorting restores timestamp order.
		Collections.sort(commits);

		return commits;
	}

	/**
	 * Returns a {@link CommitHistoryScanner} that may be used to iterate over a certain commit history, commit by
	 * commit in reverse chronological order. See {@link CommitHistoryScanner} for details.
	 */
	public CommitHistoryScanner getCommitHistoryCollector(CommitDescriptor lastCommitToConsider) {
		return new CommitHistoryScanner(lastCommitToConsider);
	}

	/**
	 * Returns a list of all commits (following all parents) in the history of the given {@link CommitDescriptor}
	 * back to the lower timestamp boundary, sorted in natural order (oldest commit first).
	 */
	public List<CommitDescriptor> getCommitHistory(CommitDescriptor lastCommitToConsider, long lowerTimestampBoundary) throws StorageException {
		CommitHistoryScanner commitHistoryScanner = getCommitHistoryCollector(lastCommitToConsider);
		List<CommitDescriptor> result = new ArrayList<>();
		// The range is measured back from the commit's own timestamp. For example, a timestamp of
		// 1000 and a boundary of 400 give a range of 600.
		long timeRange = lastCommitToConsider.getTimestamp() - lowerTimestampBoundary;
		commitHistoryScanner.scanTimeRange(timeRange,
				parentedCommit -> result.add(parentedCommit.getCommit()));
		return CollectionUtils.sort(result);
	}

	/**
	 * Returns the most recent commit on a specific branch.
	 */
	public Optional<ParentedCommitDescriptor> getLatestCommitForBranch(String branchName) throws StorageException {
		// The list is sorted oldest first, so the last element is the newest. An empty branch
		// yields an empty Optional.
		return Optional.ofNullable(CollectionUtils.getLast(getCommitsForBranch(branchName)));
	}

	/**
	 * Returns the commit history (newest first) for the given commit, following first parents.
	 * The first entry is the commit for the provided commit descriptor.
	 */
	public List<ParentedCommitDescriptor> getCommitHistoryWithFirstParentCommits(CommitDescriptor commit, long lowerTimestampBoundary) throws StorageException {

		ArrayList<ParentedCommitDescriptor> parents = new ArrayList<ParentedCommitDescriptor>();

		// add the commit itself
		ParentedCommitDescriptor current = getCommit(commit);
		if (current != null) {
			parents.add(current);
		}

		// then add each of the parent commits recursively
		HashMap<CommitDescriptor, byte[]> commitCache = new HashMap<CommitDescriptor, byte[]>();
		// Each miss loads the whole branch segment from the boundary up to the parent in one range
		// scan. Later first parents on the same branch are then served from the cache without
		// further store lookups.
		while (current != null) {
			CommitDescriptor parentCommit = current.getFirstParentCommit();
			if (parentCommit == null) {
				break;
			}
			if (!commitCache.containsKey(parentCommit)) {
				loadAllCommitsOnBranchIntoCache(parentCommit, lowerTimestampBoundary, commitCache);
			}
			// The parent is still absent after loading. This happens when it lies below the
			// boundary or is not in the index, and the walk ends there.
			if (!commitCache.containsKey(parentCommit)) {
				break;
			}
			current = VALUE_SERIALIZER.deserialize(commitCache.get(parentCommit));
			// Commits at exactly the boundary timestamp are excluded. The starting commit itself
			// is never subject to this check.
			if (current.getTimestamp() <= lowerTimestampBoundary) {
				break;
			}
			parents.add(current);
		}

		return parents;
	}

	/**
	 * Scans the branch of the commit descriptor and puts all existing commits upto and including the timestamp of the
	 * commit descriptor into a commit cache
	 *
	 * @param commit
	 * 		Commit Descriptor of all commits to be fetched
	 * @param lowerTimestampBoundary
	 * 		Lower Timestamp boundary
	 * @param commitCache
	 * 		the cache to be filled with all commit entries
	 */
	private void loadAllCommitsOnBranchIntoCache(CommitDescriptor commit, long lowerTimestampBoundary, HashMap<CommitDescriptor, byte[]> commitCache) throws StorageException {
		String branchName = commit.getBranchName();
		// The upper bound is exclusive, so the timestamp is incremented to include the commit
		// itself. For example, a commit at 50 gives the range [boundary, 51).
		store.scan(serializeKey(new CommitDescriptor(branchName, lowerTimestampBoundary)),
				serializeKey(commit.cloneWithIncrementedTimestamp()), (key, value) -> {
					if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
						CommitDescriptor deserialized = deserializeKey(key);
						// Store scans may call back from several threads, so writes to the HashMap
						// are serialized.
						synchronized (commitCache) {
							// the value is only deserialized when it is needed and saved as a byte array
							commitCache.put(deserialized, value);
						}
					}
				});
	}

	/**
	 * Returns the first commit that is stored in the index on the same branch
	 * and before the timestamp provided by the given commitDescriptor. For example,
	 * for the commitDescriptor [ branch: "master", timestamp: 2 ], this may
	 * return the commitDescriptor [ branch: "master", timestamp: 1 ]. It
	 * may jump multiple timestamps if required.
	 *
	 * @param commit
	 * 		find the first actual commit before the given timestamp
	 * @param lowerTimestampBoundary
	 * 		limit the search at the "lowerTimestamp"
	 */
	public Optional<CommitDescriptor> getFirstActualCommitBefore(CommitDescriptor commit, long lowerTimestampBoundary) throws StorageException {
		// Decrementing first excludes the given timestamp itself. For example, a commit at 2
		// searches at or before 1.
		return getFirstActualCommitBeforeOrAt(commit.cloneWithDecrementedTimestamp(), lowerTimestampBoundary);
	}

	/**
	 * Returns the first commit that is stored in the index on the same branch
	 * and timestamp as provided by the given commitDescriptor or before.
	 *
	 * @param commit
	 * 		the commit for which a actual commit at or before the given timestamp should be returned
	 * @param lowerTimestampBoundary
	 * 		limit the search at the "lowerTimestamp"
	 */
	public Optional<CommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit,
	                                                                 long lowerTimestampBoundary) throws StorageException {
		long upperTimestampBoundary = commit.getTimestamp();
		// At Long.MAX_VALUE (the latest-on-branch marker) the increment would overflow. The
		// exclusive upper bound is then used unchanged, and no direct lookup is attempted.
		if (upperTimestampBoundary < Long.MAX_VALUE) {
			// Exact search does not cause a range scan and is cheaper in general.
			byte[] directHit = store.get(serializeKey(commit));
			if (directHit != null) {
				return Optional.of(commit);
			}

			// As scans include the lower bound, we need to increase the upper one to get the same
			// search space with the range scan below.
			upperTimestampBoundary += 1;
		}

		AtomicReference<CommitDescriptor> max = new AtomicReference<>();

		String branchName = commit.getBranchName();
		store.scanKeys(serializeKey(new CommitDescriptor(branchName, lowerTimestampBoundary)),
				serializeKey(new CommitDescriptor(branchName, upperTimestampBoundary)), (key, value) -> {
					if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
						CommitDescriptor deserialized = deserializeKey(key);
						// Several threads may report keys during the scan, so the maximum is kept
						// in an AtomicReference with an atomic accumulate. The nullsFirst
						// comparator handles the initial null value.
						max.accumulateAndGet(deserialized,
								ComparableUtils.maxBy(Comparator.nullsFirst(Comparator.naturalOrder())));
					}
				});

		return Optional.ofNullable(max.get());
	}

	/** Checks if the key length of the serialized commit matches the length of serialized branch name */
	static boolean keyLengthMatchesBranchNameLengthExactly(byte[] key, String branchName) {
		// Scans operate on prefixes and keys may be longer, therefore we must first check the exact length
		byte[] branchTimestampKeyFromBranchName = serializeKey(CommitDescriptor.branchRoot(branchName));
		// Key length depends only on the branch name, because the timestamp part has a fixed
		// serialized size. A different branch that shares the same prefix produces a longer key.
		return key.length == branchTimestampKeyFromBranchName.length;
	}

	/**
	 * Keep in mind that both {@link CommitDescriptor}s must lie on the same branch.
	 *
	 * @param startCommit
	 * 		start commit of the range
	 * @param endCommit
	 * 		end commit of the range
	 * @return a List of all commits on the branch starting from the given start commit to the given
	 * end commit including both and ordered by increasing timestamp (older commits first).
	 * <p>If both commitDescriptors are the same, according to their compareTo method, a List with the given commit
	 * is returned, or if the given commit is not in the index, an empty List.
	 * <p>
	 * <b>Warning:</b> multiple commits from different branches are not allowed as input, that means calling this with
	 * only commit branches of the given start or end commit set to something different will result in an assertion
	 * error to be thrown
	 */
	public List<CommitDescriptor> getAllCommitsOnBranchBetweenInclusive(CommitDescriptor startCommit, CommitDescriptor endCommit) throws StorageException {
		CCSMAssert.isTrue(startCommit.getTimestamp() <= endCommit.getTimestamp(), "Start commit must be before end commit");
		CCSMAssert.isTrue(startCommit.getBranchName().equals(endCommit.getBranchName()),
				"Can only get commit range for one specific branch, however two different branches were given: "
						+ startCommit.getBranchName() + ", " + endCommit.getBranchName());
		// This raises the exclusive scan end by one so that endCommit is included. It is skipped
		// at Long.MAX_VALUE to avoid overflow.
		if (endCommit.getTimestamp() < Long.MAX_VALUE) {
			endCommit = endCommit.cloneWithIncrementedTimestamp();
		}
		String branchName = startCommit.getBranchName();
		List<CommitDescriptor> commitDescriptors = new ArrayList<>();

		store.scanKeys(serializeKey(startCommit), serializeKey(endCommit), (key, value) -> {
			if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
				CommitDescriptor deserialized = deserializeKey(key);
				// The scan callback may run concurrently, so the ArrayList is guarded. No sort
				// follows, so the result order is whatever order the scan delivered.
				synchronized (commitDescriptors) {
					commitDescriptors.add(deserialized);
				}
			}
		});

		return commitDescriptors;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void performRollback(SequencedSet<CommitDescriptor> commits, UUID rollbackId) throws StorageException {
		// Rollback deletes exactly the listed commit keys. Keys that are not present are passed to
		// the store unchanged.
		store.remove(serializeKeys(commits));
	}

	/**
	 * Scans the commit history of one or more branches from newest to oldest commit.
	 * Scanning starts at a specific {@link CommitDescriptor}. All parents of a commit are traversed.
	 * The scanner itself is stateful and keeps state across scans to be able to save look ups on the CommitDescriptors index.
	 * Scans of specific time ranges can be performed using {@link #scanTimeRange(long, Consumer)}.
	 * Depending on the timestamps of the commit parents, it traverses across commits on multiple branches.
	 * <p>
	 * The scanner itself is not thread safe.
	 */
	public class CommitHistoryScanner {

		/** All commits which have not been processed yet. */
		private final PriorityQueue<CommitDescriptor> unresolvedCommits = new PriorityQueue<>(Comparator.reverseOrder());

		/** All already processed commits */
		private final HashSet<CommitDescriptor> encounteredCommits = new HashSet<>();
		/**
		 * Holds serialized values by descriptor and is filled per branch range. Deserialization
		 * happens lazily, only for commits that are actually visited.
		 */
		private final HashMap<CommitDescriptor, byte[]> commitCache = new HashMap<>();

		/**
		 * Newest commit which should be taken into account. Scanning starts from this commit and goes back in time.
		 */
		private final CommitDescriptor latestCommitToConsider;

		/**
		 * Oldest timestamp that was already processed. We use timestamps here (instead of a CommitDescriptor) to be able
		 * to process multiple time ranges.
		 */
		private long lowerTimestampBoundary;

		/** Flag whether the starting commit of the scan has already been loaded. */
		private boolean foundFirstCommit = false;

		private CommitHistoryScanner(CommitDescriptor latestCommitToConsider) {
			this.latestCommitToConsider = latestCommitToConsider;
			lowerTimestampBoundary = latestCommitToConsider.getTimestamp();
		}

		/**
		 * Scans time range starting at the latestCommitToConsider with {@code timeRange} subtracted as lower bound.
		 * Commits in the result are returned in order of decreasing timestamps.
		 */
		public void scanTimeRange(long timeRange, Consumer<? super ParentedCommitDescriptor> commitDescriptorConsumer) throws StorageException {
			CCSMAssert.isTrue(timeRange >= 0, "Can't scan negative time range.");
			// The result is clamped at 0, so a range larger than the current boundary never scans
			// negative timestamps. The boundary accumulates, so consecutive calls continue where
			// the previous one stopped.
			scanStartTimestamp(Math.max(0, lowerTimestampBoundary - timeRange), commitDescriptorConsumer);
		}

		/**
		 * Scans time range starting at the latestCommitToConsider until the lower bound.
		 * Commits in the result are returned in order of decreasing timestamps.
		 */
		public void scanStartTimestamp(long lowerTimestampBoundary, Consumer<? super ParentedCommitDescriptor> commitDescriptorConsumer) throws StorageException {
			// A later scan may only extend further into the past. Moving the boundary up would
			// leave commits already taken from the queue unaccounted for.
			CCSMAssert.isTrue(this.lowerTimestampBoundary >= lowerTimestampBoundary, "Can't scan into the future");
			this.lowerTimestampBoundary = lowerTimestampBoundary;

			loadFirstCommitIfNeeded();

			// The queue is ordered newest first, so consumers receive decreasing timestamps.
			// Commits at or below the boundary stay queued for a later, deeper scan.
			for (CommitDescriptor unresolvedCommit = unresolvedCommits.peek(); unresolvedCommit != null && unresolvedCommit.getTimestamp() > this.lowerTimestampBoundary; unresolvedCommit = unresolvedCommits.peek()) {

				ParentedCommitDescriptor resolvedCommit = getParentedCommit(unresolvedCommit);
				CCSMAssert.isNotNull(resolvedCommit, "Inconsistent commit cache or commit index encountered " +
						"while collecting commit history.");
				commitDescriptorConsumer.accept(resolvedCommit);
				// Parents already queued or emitted are skipped, so merge histories that meet
				// again report each commit only once.
				Set<CommitDescriptor> newCommits = CollectionUtils.differenceSet(resolvedCommit.getParentCommits(), encounteredCommits);
				unresolvedCommits.addAll(newCommits);
				encounteredCommits.addAll(newCommits);
				// The head is removed only after its parents are added. Parents are always older,
				// so the peeked head is still the element being removed.
				unresolvedCommits.poll();
			}
		}

		/**
		 * Loads the first commit into the priority queue and encountered commits, unless it was already loaded.
		 */
		private void loadFirstCommitIfNeeded() throws StorageException {
			if (foundFirstCommit) {
				return;
			}
			Optional<CommitDescriptor> firstCommitInHistory = getFirstActualCommitBeforeOrAt(latestCommitToConsider, lowerTimestampBoundary);
			// This is retried on every scan until a commit is found, because a deeper boundary on
			// a later call may reach the first existing commit.
			foundFirstCommit = firstCommitInHistory.isPresent();
			firstCommitInHistory.ifPresent(unresolvedCommits::add);
			firstCommitInHistory.ifPresent(encounteredCommits::add);
		}

		public long getLowerTimestampBoundary() {
			return lowerTimestampBoundary;
		}

		/**
		 * Loads the commit with the provided descriptor, performing the required caching and look up strategies.
		 */
		private ParentedCommitDescriptor getParentedCommit(CommitDescriptor commitWithoutParents) throws StorageException {
			if (!commitCache.containsKey(commitWithoutParents)) {
				// The scan loads from the current boundary up to this commit. Because queued
				// commits lie above the boundary, the requested commit is normally among those
				// loaded.
				loadAllCommitsOnBranchIntoCache(commitWithoutParents, lowerTimestampBoundary, commitCache);
			}
			return VALUE_SERIALIZER.deserialize(commitCache.get(commitWithoutParents));
		}
	}
}
