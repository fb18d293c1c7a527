package com.melnevo.index.external.input.external_storage.migration.commit_clustering;

import com.google.common.collect.Iterables;
import com.melnevo.index.repository.RepositoryRevisionIndex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Clusters uploaded commits by timestamp, a cluster of upload commits that has a code upload timestamp within the
 * {@link #MOVE_TO_CODE_COMMIT_TOLERANCE_INTERVAL_MILLIS} interval before the first uploaded commit will be shifted to the
 * corresponding code commit, otherwise to the first upload commit.
 * <br>
 * Meaning: All upload commits in a cluster are stored at the same timestamp. If there is a code commit within or close
 * before, they're stored there, otherwise they are using the timestamp of the first upload.
 */
@NullMarked
public class ClusterByTimestamp {

	/** Code commits up to 500 ms before the first upload of a cluster are close enough to be used as storage target. */
	private static final int MOVE_TO_CODE_COMMIT_TOLERANCE_INTERVAL_MILLIS = 500;
	/** Logger provided by the caller. */
	private final Logger logger;

	/**
	 * Per branch, maps a code commit timestamp to the revisions known at that timestamp; several
	 * revisions may share one timestamp.
	 */
	private final Map<String, ListMap<Long, String>> knownRevisionsByTimestampByBranch;

	// Package visible to enable tests of the core functionality.
	@VisibleForTesting
	ClusterByTimestamp(Map<String, ListMap<Long, String>> knownRevisionsByTimestampByBranch, Logger logger) {
		this.knownRevisionsByTimestampByBranch = knownRevisionsByTimestampByBranch;
		this.logger = logger;
	}

	public static ListMap<String, CommitCluster> clusterCommits(ListMap<String, CommitAndPartition> uploadCommits, RepositoryRevisionIndex repositoryRevisionIndex, Logger logger) throws StorageException {
		logger.info(
				"All uploads will be migrated to a cluster of close commits if there are some, " +
						"otherwise they will be migrated using their current branch and timestamp."
		);
		return new ClusterByTimestamp(getKnownRevisionsByTimestampByBranch(repositoryRevisionIndex, logger), logger).clusterCommits(uploadCommits);
	}

	private static Map<String, ListMap<Long, String>> getKnownRevisionsByTimestampByBranch(RepositoryRevisionIndex repositoryRevisionIndex, Logger logger) throws StorageException {
		logger.traceEntry("Looking up known revisions.");
		PairList<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> allKnownRepositoryRevisions =
				repositoryRevisionIndex.getAllKnownRepositoryRevisions();

		Map<String, ListMap<Long, String>> knownRevisionsByTimestampByBranch = new HashMap<>();
		for (Pair<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> knownRevision : allKnownRepositoryRevisions) {
			if (!knownRevisionsByTimestampByBranch.containsKey(knownRevision.getFirst().getBranchName())) {
				knownRevisionsByTimestampByBranch.put(knownRevision.getFirst().getBranchName(), new ListMap<>());
			}
			ListMap<Long, String> revisionsByTimestamp = knownRevisionsByTimestampByBranch.get(knownRevision.getFirst().getBranchName());
			revisionsByTimestamp.add(knownRevision.getFirst().getTimestamp(), knownRevision.getSecond().revision());
		}

		return logger.traceExit("Found known revisions in branches {}", knownRevisionsByTimestampByBranch);
	}

	// Package visible to enable tests of the core functionality.
	@VisibleForTesting
	ListMap<String, CommitCluster> clusterCommits(ListMap<String, CommitAndPartition> uploadCommits) {
		ListMap<String, CommitCluster> commitClustersByBranch = new ListMap<>();

		for (Map.Entry<String, List<CommitAndPartition>> entry : uploadCommits) {
			String branch = entry.getKey();
			List<CommitAndPartition> uploadCommitsOnBranch = entry.getValue();

			// A branch without known revisions gets an empty map, so every cluster on it targets
			// its first upload's timestamp.
			ListMap<Long, String> revisionsByTimestampOnBranch = knownRevisionsByTimestampByBranch.getOrDefault(branch, ListMap.emptyMap());
			Queue<CommitAndPartition> sortedUploadCommitsOnBranch =
					uploadCommitsOnBranch.stream().sorted().collect(Collectors.toCollection(ArrayDeque::new));
			List<Long> sortedCodeTimestampsOnBranch =
					revisionsByTimestampOnBranch.getKeys().stream().sorted().toList();

			List<CommitCluster> commitClusters =
					clusterCommitsOnBranch(sortedUploadCommitsOnBranch, sortedCodeTimestampsOnBranch, revisionsByTimestampOnBranch);
			commitClustersByBranch.addAll(branch, commitClusters);
			logger.trace("Clustered commits for branch {}: {}", branch, commitClusters);
		}

		return commitClustersByBranch;
	}

	private static List<CommitCluster> clusterCommitsOnBranch(Queue<CommitAndPartition> uploadCommits, List<Long> codeTimestamps, ListMap<Long, String> revisionsByTimestampOnBranch) {
		ListMap<ClusterTarget, CommitAndPartition> commitClusters = new ListMap<>();

		List<List<CommitAndPartition>> uploadClusters = clusterUploads(uploadCommits);
		ListMap<ClusterTarget, CommitAndPartition> target =
				useCodeCommitOrUploadCommitAsTarget(codeTimestamps, uploadClusters, revisionsByTimestampOnBranch);
		// Clusters mapping to the same target are merged into one list, so a single CommitCluster
		// may hold several runs of uploads.
		commitClusters.addAll(target);

		return commitClusters
				.entrySet()
				.stream()
				.map(cluster -> new CommitCluster(cluster.getKey().commit(), cluster.getKey().revision(), cluster.getValue()))
				.sorted(Comparator.comparingLong(cluster -> cluster.storageTargetCommit().getTimestamp()))
				.toList();
	}

	private static ListMap<ClusterTarget, CommitAndPartition> useCodeCommitOrUploadCommitAsTarget(List<Long> codeTimestamps, List<List<CommitAndPartition>> uploadClusters, ListMap<Long, String> revisionsByTimestampOnBranch) {
		ListMap<ClusterTarget, CommitAndPartition> commitClusters = new ListMap<>();
		for (List<CommitAndPartition> uploadCluster : uploadClusters) {
			// Clusters are never empty, since clusterUploads starts each one with a polled commit.
			CommitDescriptor firstUploadCommit = uploadCluster.getFirst().commit();
			long targetTimestamp = findTargetTimestamp(codeTimestamps, firstUploadCommit.getTimestamp());

			// Use the first revision known at the target timestamp, if any.
			String revision = revisionsByTimestampOnBranch.getCollectionOrElse(targetTimestamp, Collections.emptyList()).stream().findFirst().orElse(null);

			CommitDescriptor targetCommit = new CommitDescriptor(firstUploadCommit.getBranchName(), targetTimestamp);
			commitClusters.addAll(new ClusterTarget(targetCommit, revision), uploadCluster);
		}
		return commitClusters;
	}

	/**
	 * Example with tolerance 500: an upload at 10000 and a code commit at 9600 gives 9600; with
	 * the code commit at 9400 the gap is 600 and the result is 10000.
	 */
	private static Long findTargetTimestamp(List<Long> codeTimestamps, long firstUploadCommitTimestamp) {
		long potentialTargetTimestamp = findNextSmallestCodeTimestamp(codeTimestamps, firstUploadCommitTimestamp);
		if (isOutsideToleranceInterval(potentialTargetTimestamp, firstUploadCommitTimestamp)) {
			return firstUploadCommitTimestamp;
		}

		return potentialTargetTimestamp;
	}

	private static boolean isOutsideToleranceInterval(long codeCommitTimestamp, long uploadCommitTimestamp) {
		// A gap of exactly 500 ms is still inside the interval.
		return uploadCommitTimestamp - codeCommitTimestamp > MOVE_TO_CODE_COMMIT_TOLERANCE_INTERVAL_MILLIS;
	}

	/**
	 * @param codeTimestamps code timestamps in order, <b>must</b> be in a single branch.
	 */
	static @VisibleForTesting long findNextSmallestCodeTimestamp(List<Long> codeTimestamps,
																 long firstUploadTimestamp) {
		if (codeTimestamps.isEmpty() ||
				codeTimestamps.getFirst() > firstUploadTimestamp) {
			// No code commit at or before the upload.
			return firstUploadTimestamp;
		}

		// The early return guarantees some element is at or below the upload timestamp, so the
		// computed index is never negative.
		int index = Collections.binarySearch(codeTimestamps, firstUploadTimestamp);
		int resultIndex;
		if (index >= 0) {
			resultIndex = index;
		} else {
			// For missing elements binarySearch returns -(insertion point) - 1, so this is the element right before the
			// insertion point.
			resultIndex = -index - 2;
		}

		return codeTimestamps.get(resultIndex);
	}

	/**
	 * Drains the queue. Example: uploads at 100, 101, 102 and 105 give clusters [100, 101, 102]
	 * and [105].
	 */
	private static List<List<CommitAndPartition>> clusterUploads(Queue<CommitAndPartition> uploadCommits) {
		ArrayList<List<CommitAndPartition>> clusteredCommits = new ArrayList<>();
		while (!uploadCommits.isEmpty()) {
			CommitAndPartition commitAndPartition = uploadCommits.poll();
			List<CommitAndPartition> cluster = new ArrayList<>();
			cluster.add(commitAndPartition);

			while (!uploadCommits.isEmpty() && isDirectSuccessor(uploadCommits.peek(), Iterables.getLast(cluster))) {
				cluster.add(Objects.requireNonNull(uploadCommits.poll(), "Should only be null if the collection was empty."));
			}
			clusteredCommits.add(cluster);
		}
		return clusteredCommits;
	}

	private static boolean isDirectSuccessor(CommitAndPartition successorCandidate, CommitAndPartition predecessorCandidate) {
		// Equal timestamps do not count, so two uploads at the same millisecond go into separate
		// clusters.
		return successorCandidate.commit().getTimestamp() == predecessorCandidate.commit().getTimestamp() + 1;
	}

	private record ClusterTarget(CommitDescriptor commit, @Nullable String revision) {
	}
}
