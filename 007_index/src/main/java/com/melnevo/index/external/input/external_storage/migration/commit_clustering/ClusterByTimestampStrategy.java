package com.melnevo.index.external.input.external_storage.migration.commit_clustering;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Strategy to cluster commits based on their commit timestamp.
 *
 * Commits are clustered together if they are sequential, i.e. the next commit has a timestamp of +1ms.
 * For example, the following commits result in the clusters [1, 2, 3], [6] and [8, 9, 10]:
 *
 * <pre>
 *    [1, 2, 3, 6, 8, 9, 10]
 *     \_____/  |  \______/
 * </pre>
 *
 * Additionally, if the first commit of an upload cluster is not too far after the latest preceding code commit, the
 * cluster is assigned to that code commit.
 */
public class ClusterByTimestampStrategy extends CommitClusteringStrategyBase {

	/**
	 * If commits are within this tolerance interval after a code commit, they will be assigned to the code commit.
	 */
	private static final int MOVE_TO_CODE_COMMIT_TOLERANCE_INTERVAL_MILLIS = 500;

	/**
	 * Upload clusters are built before the code-commit check, so both paths share the same
	 * grouping of consecutive timestamps.
	 */
	@Override
	protected @Nullable List<CommitCluster> clusterCommitsOnBranch(
			LinkedList<CommitAndPartition> uploadCommits, @Nullable LinkedList<CommitDescriptor> codeCommits
	) {
		List<CommitCluster> commitClusters = new ArrayList<>();
		List<List<CommitAndPartition>> uploadClusters = clusterUploads(uploadCommits);

		if (CollectionUtils.isNullOrEmpty(codeCommits)) {
			// there is no code-commit, cluster all clustered upload commits by their first element
			return alwaysUseFirstUploadCommitAsTarget(uploadClusters, commitClusters);
		}

		// Copies the code commits so polling here leaves the caller's queue untouched.
		return useCodeCommitOrUploadCommitAsTarget(new LinkedList<>(codeCommits), uploadClusters);
	}

	/**
	 * Each upload cluster goes to the latest code commit at or before its first upload, if that
	 * commit is at most 500 ms older; otherwise to its own first upload. Example: code commit at
	 * 1000, upload cluster starting at 1400 goes to the code commit, one starting at 1600 goes to
	 * itself.
	 */
	private static List<CommitCluster> useCodeCommitOrUploadCommitAsTarget(
			@NonNull Queue<CommitDescriptor> codeCommits, List<List<CommitAndPartition>> uploadClusters
	) {
		// The caller has already handled the empty case; polling below relies on at least one
		// element.
		CCSMAssert.isNotEmpty(codeCommits, "Need at least one commit");

		CommitDescriptor codeCommit = codeCommits.poll();
		List<CommitCluster> commitClusters = new ArrayList<>();
		for (List<CommitAndPartition> uploadCluster : uploadClusters) {
			CommitDescriptor firstUploadCommit = uploadCluster.getFirst().commit();

			// in case there are two or more code commits before the first upload commit,
			// we discard all but the most recent, i.e. the one right before the first upload commit
			while (!codeCommits.isEmpty() && codeCommits.peek().getTimestamp() <= firstUploadCommit.getTimestamp()) {
				codeCommit = codeCommits.poll();
			}

			// A code commit later than the first upload (only possible for the very first cluster)
			// also fails this test and so takes the else branch.
			if (Objects.requireNonNull(codeCommit).getTimestamp() <
					firstUploadCommit.getTimestamp() - MOVE_TO_CODE_COMMIT_TOLERANCE_INTERVAL_MILLIS) {
				// if the code commit is older than the tolerance interval, we assign the upload cluster to its first commit
				commitClusters.add(new CommitCluster(firstUploadCommit, uploadCluster));
			} else {
				commitClusters.add(new CommitCluster(codeCommit, uploadCluster));
			}
		}
		return commitClusters;
	}

	private static List<CommitCluster> alwaysUseFirstUploadCommitAsTarget(
			List<List<CommitAndPartition>> uploadClusters, List<CommitCluster> commitClusters
	) {
		for (List<CommitAndPartition> uploadCluster : uploadClusters) {
			commitClusters.add(new CommitCluster(uploadCluster.getFirst().commit(), uploadCluster));
		}
		return commitClusters;
	}

	/**
	 * Expects uploads sorted by timestamp; a cluster grows only while each next timestamp is
	 * exactly one more than the last one added, so duplicate timestamps start a new cluster.
	 */
	private static List<List<CommitAndPartition>> clusterUploads(Queue<CommitAndPartition> uploadCommits) {
		ArrayList<List<CommitAndPartition>> clusteredCommits = new ArrayList<>();

		while (!uploadCommits.isEmpty()) {
			CommitAndPartition commitDescriptor = uploadCommits.poll();
			List<CommitAndPartition> cluster = new ArrayList<>();
			cluster.add(commitDescriptor);

			while (!uploadCommits.isEmpty() && isDirectSuccessor(uploadCommits.peek(), Iterables.getLast(cluster))) {
				cluster.add(uploadCommits.poll());
			}
			clusteredCommits.add(cluster);
		}
		return clusteredCommits;
	}

	private static boolean isDirectSuccessor(
			CommitAndPartition successorCandidate, CommitAndPartition predecessorCandidate
	) {
		return successorCandidate.commit().getTimestamp() == predecessorCandidate.commit().getTimestamp() + 1;
	}

}
