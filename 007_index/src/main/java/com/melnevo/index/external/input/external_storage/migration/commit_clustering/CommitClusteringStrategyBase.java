package com.melnevo.index.external.input.external_storage.migration.commit_clustering;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Base class for clustering strategies. Commit clusters are used to import and store results for the storage target
 * commit of each cluster.
 */
public abstract class CommitClusteringStrategyBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Clusters commits for each branch.
	 *
	 * @param codeCommits   map from branch names to the code commits in these branches.
	 * @param uploadCommits map from branch names to commits with partitioned data.
	 * @return a map from branch names to the commits clusters which are relevant for the respective branches.
	 */
	public ListMap<String, CommitCluster> clusterCommits(
			ListMap<String, CommitDescriptor> codeCommits, ListMap<String, CommitAndPartition> uploadCommits
	) {
		// Only branches with uploads are visited, so a branch with code commits but no uploads
		// never appears in the result.
		ListMap<String, CommitCluster> commitClustersByBranch = new ListMap<>();
		for (Map.Entry<String, List<CommitAndPartition>> entry : uploadCommits) {
			String branch = entry.getKey();
			List<CommitAndPartition> uploadCommitsOnBranch = entry.getValue();
			List<CommitDescriptor> codeCommitsOnBranch = codeCommits.getCollectionOrEmpty(branch);

			// Strategies rely on both lists being in ascending order, which the sort here
			// provides.
			LinkedList<CommitAndPartition> sortedUploadCommitsOnBranch = uploadCommitsOnBranch.stream().sorted()
					.collect(Collectors.toCollection(LinkedList::new));
			LinkedList<CommitDescriptor> sortedCodeCommitsOnBranch = codeCommitsOnBranch.stream().sorted()
					.collect(Collectors.toCollection(LinkedList::new));

			List<CommitCluster> commitCluster = clusterCommitsOnBranch(sortedUploadCommitsOnBranch,
					sortedCodeCommitsOnBranch);
			LOGGER.trace("Clustered commits for branch {}: {}", branch, commitCluster);

			// A strategy returning null means this branch could not be clustered; it is left out
			// rather than stored as empty.
			if (commitCluster != null) {
				commitClustersByBranch.addAll(branch, commitCluster);
			}
		}

		return commitClustersByBranch;
	}

	/**
	 * Clusters the upload commits for a single branch.
	 *
	 * @return a list of commit clusters or {@code null} if the commits cannot be clustered
	 */
	protected abstract @Nullable List<CommitCluster> clusterCommitsOnBranch(
			LinkedList<CommitAndPartition> uploadCommits, @Nullable LinkedList<CommitDescriptor> codeCommits
	);

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}
}
