package com.melnevo.index.external.input.external_storage.migration.commit_clustering;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Strategy to cluster commits onto the most recent code commit, i.e. all commits after a code commit until the next
 * one belong to this cluster.
 */
public class ClusterByCodeCommitStrategy extends CommitClusteringStrategyBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Expects upload commits sorted by timestamp and non-empty; both queues are drained in place,
	 * so callers must not reuse them afterwards.
	 */
	@Override
	protected @Nullable List<CommitCluster> clusterCommitsOnBranch(
			LinkedList<CommitAndPartition> uploadCommits, @Nullable LinkedList<CommitDescriptor> codeCommits
	) {
		// Without code commits there is no target, so the branch yields null and the base class
		// drops it from the result.
		if (CollectionUtils.isNullOrEmpty(codeCommits)) {
			LOGGER.error("Unable to cluster commits on branch {}, no relevant code commits found",
					uploadCommits.getFirst().commit().getBranchName());
			return null;
		}
		List<CommitCluster> commitClusters = new ArrayList<>();
		// The first code commit is the target even for uploads older than it, so uploads before
		// any code commit still land on it.
		CommitDescriptor targetCodeCommit = codeCommits.poll();

		while (!uploadCommits.isEmpty()) {
			long uploadTimestamp = uploadCommits.peek().commit().getTimestamp();

			// skip ahead to the latest code commit before or equal to the upload timestamp
			while (!codeCommits.isEmpty() && codeCommits.peek().getTimestamp() <= uploadTimestamp) {
				targetCodeCommit = codeCommits.poll();
			}

			// Once no later code commit remains, every remaining upload belongs to the current
			// target and the rest of the queue is passed as the cluster itself.
			if (codeCommits.isEmpty()) {
				// hit the last code commit, all outstanding upload commits are assigned to it
				commitClusters.add(new CommitCluster(targetCodeCommit, uploadCommits));
				return commitClusters;
			}

			List<CommitAndPartition> cluster = new ArrayList<>();
			// Strictly less than: an upload with the same timestamp as the next code commit goes
			// to that code commit on the next pass.
			while (!uploadCommits.isEmpty() &&
					uploadCommits.peek().commit().getTimestamp() < Objects.requireNonNull(codeCommits.peek())
							.getTimestamp()) {
				cluster.add(uploadCommits.poll());
			}

			commitClusters.add(new CommitCluster(targetCodeCommit, cluster));
		}

		return commitClusters;
	}

}
