package com.melnevo.index.external.input.external_storage.migration.commit_clustering;

import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Result-class of {@link CommitClusteringStrategyBase}. Holds the commit onto which the commits listed in {@code commits}
 * should be clustered within analyses results import.
 */
public record CommitCluster(CommitDescriptor storageTargetCommit, List<CommitAndPartition> commits) {

	/**
	 * Extracts a set of {@link CommitDescriptor}s for the uploads assigned to this cluster.
	 */
	public Set<CommitDescriptor> extractCommitDescriptors() {
		return commits.stream()
				.map(CommitAndPartition::commit)
				.collect(Collectors.toSet());
	}

	/**
	 * Deduplicated and sorted so the log output is stable regardless of upload order.
	 */
	private List<String> extractPartitions() {
		return commits.stream()
				.map(CommitAndPartition::partition)
				.distinct()
				.sorted()
				.toList();
	}

	@Override
	public String toString() {
		// An empty cluster prints without its target commit.
		if (commits.isEmpty()) {
			return "CommitCluster[]";
		}

		StringBuilder sb = new StringBuilder("CommitCluster for " + storageTargetCommit + ": ");
		if (commits.size() == 1) {
			CommitAndPartition commitAndPartition = Iterables.getOnlyElement(commits);
			sb.append(commitAndPartition.commit().toString())
					.append(", partition: ")
					.append(commitAndPartition.partition());
		} else {
			// Shows only the first and last commit of the list, which are the earliest and latest
			// when the list was built from sorted input.
			sb.append("[")
					.append(commits.getFirst().commit().toString())
					.append(" - ")
					.append(Iterables.getLast(commits).commit().toString())
					.append("], partitions: ")
					.append(extractPartitions());
		}
		return sb.toString();
	}

}
