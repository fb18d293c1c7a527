/*
 * Collects a project's repository activity for instance comparison. It reads the repository log
 * index entries from the start up to the comparison end timestamp and drops aggregates whose
 * commit lies on a pre-commit branch. It then flattens each remaining aggregate into its
 * individual log entries, which form the contribution.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;

import java.util.Collection;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Creates the {@link RepositoryActivityComparisonContribution} for a project.
 */
public class RepositoryActivityComparisonContributor extends ProjectComparisonContributorBase {

	/** Remove pre-commit commits that are saved to the repository log index which are not pushed to a repository. */
	private static final Predicate<RepositoryLogEntryAggregate> CONTRIBUTOR_LOG_ENTRY_FILTER =
			repositoryLogEntry -> !PreCommitUtils.isPreCommitBranch(repositoryLogEntry.getCommit());

	public RepositoryActivityComparisonContributor(IndexLayer indexLayer, InternalProjectId internalProjectId,
												   PublicProjectId publicProjectId, long endTimestamp,
												   boolean detailed, @Nullable String branchName) {
		super(indexLayer, endTimestamp, detailed, internalProjectId, publicProjectId, branchName);
	}

	@Override
	public RepositoryActivityComparisonContribution createComparisonInput() throws StorageException {
		// The range from 0 to endTimestamp covers all history up to the snapshot's end. The
		// pre-commit filter runs on whole aggregates before flattening, so an aggregate on a
		// pre-commit branch removes all of its entries at once. A StorageException from opening or
		// reading the index propagates to the caller.
		return new RepositoryActivityComparisonContribution("Repository Activity",
				publicProjectId.toString(),
				getProjectStorageSystem()
						.openProjectIndex(RepositoryLogIndex.class, null)
						.getEntries(0L, endTimestamp)
						.stream()
						.filter(CONTRIBUTOR_LOG_ENTRY_FILTER)
						.map(RepositoryLogEntryAggregate::getAllEntries)
						.flatMap(Collection::stream)
						.toList()
		);
	}
}
