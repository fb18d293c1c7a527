/*
 * After a revision's analysis, looks up the repository log entry of the job's scheduling commit
 * and, if one exists, records that entry's revision in EligibleBaseRevisionsIndex, mapped to the
 * scheduling commit; commits without a log entry are skipped.
 */
package com.melnevo.index.precommit;

import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;

import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.jspecify.annotations.NullMarked;

/**
 * Post-revision trigger that marks analyzed revisions as eligible base revisions
 * for pre-commit change identification.
 */
@NullMarked
public class EligibleBaseRevisionPostAnalysisTrigger extends PostRevisionAnalysisTriggerBase {

    @Override
    public void execute() throws Exception {
        // The scheduling commit must be set on the job descriptor; a null fails here with a
        // NullPointerException before any index is opened.
        CommitDescriptor schedulingCommit = Objects.requireNonNull(jobDescriptor.getSchedulingCommit());

        RepositoryLogIndex repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
        RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(schedulingCommit);
		if (repositoryLogEntry == null) {
			// Commits without a repository log entry are not eligible
			return;
		}

        EligibleBaseRevisionsIndex eligibleBaseRevisionsIndex = openIndexInProject(EligibleBaseRevisionsIndex.class);

        // This revision string becomes the key that isEligible later looks up, and the scheduling
        // commit is what it returns.
        String revision = repositoryLogEntry.getRevision();
        eligibleBaseRevisionsIndex.markEligible(revision, schedulingCommit);
    }
}
