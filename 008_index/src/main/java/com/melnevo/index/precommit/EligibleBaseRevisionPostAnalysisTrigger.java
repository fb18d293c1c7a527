package com.melnevo.index.precommit;

import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;

import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.jspecify.annotations.NullMarked;

/**
 * Marks the revision of each analyzed scheduling commit as eligible base revision in a dedicated index, so that it is
 * known which commits have already been analyzed.
 */
@NullMarked
public class EligibleBaseRevisionPostAnalysisTrigger extends PostRevisionAnalysisTriggerBase {

	@Override
	public void execute() throws Exception {
		// Post-analysis triggers run for a scheduling commit, so a missing one fails immediately.
		CommitDescriptor schedulingCommit = Objects.requireNonNull(getSchedulingCommit());
		RepositoryLogIndex repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
		RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(schedulingCommit);
		if (repositoryLogEntry == null) {
			// no repository log entry exists for the scheduling commit
			return;
		}
		EligibleBaseRevisionsIndex eligibleBaseRevisionsIndex = openIndexInProject(EligibleBaseRevisionsIndex.class);
		String revision = repositoryLogEntry.getRevision();
		// Records the analyzed commit under its revision so it can later serve as a pre-commit
		// base.
		eligibleBaseRevisionsIndex.markEligible(revision, schedulingCommit);
	}

	@Override
	public Set<String> getTransitiveWriteStores() {
		// Declares the eligible-base-revisions store as written, since markEligible writes to it
		// indirectly.
		return Set.of("eligible-base-revisions");
	}
}
