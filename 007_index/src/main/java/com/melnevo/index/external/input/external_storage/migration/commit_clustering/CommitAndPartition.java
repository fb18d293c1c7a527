package com.melnevo.index.external.input.external_storage.migration.commit_clustering;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Slim class to transport the name of a partition from an analysis-result key to
 * the {@link CommitDescriptor} of the result.
 */
public record CommitAndPartition(CommitDescriptor commit, String partition)
	implements Comparable<CommitAndPartition> {

	/**
	 * Orders only by commit, ignoring the partition, so two entries with the same commit and
	 * different partitions compare as equal.
	 */
	@Override
	public int compareTo(@NonNull CommitAndPartition o) {
		return commit.compareTo(o.commit);
	}

}
