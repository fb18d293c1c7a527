/*
 * Runs the subclass's processMergeCommit only when the scheduling commit is a
 * ParentedCommitDescriptor that reports a merge. execute is final, so subclasses cannot skip this
 * check.
 */
package com.melnevo.index.base;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.repository.RepositoryLogIndex;

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

/**
 * {@link ChangeProcessorAnalysisStep} that only processes merge commits.
 */
public abstract class MergeCommitAnalysisStepBase extends ChangeProcessorAnalysisStep {

	@DeltaSource(RepositoryLogIndex.class)
	private KeyDelta repositoryLogDelta;

	@Override
	public final void execute() throws Exception {
		if (isMergeCommit()) {
			processMergeCommit();
		}
	}

	private boolean isMergeCommit() {
		// Null or any other descriptor type fails the instanceof test, so such commits are
		// skipped.
		return getSchedulingCommit() instanceof ParentedCommitDescriptor schedulingCommit
				&& schedulingCommit.isMergeCommit();
	}

	protected abstract void processMergeCommit() throws Exception;

}
