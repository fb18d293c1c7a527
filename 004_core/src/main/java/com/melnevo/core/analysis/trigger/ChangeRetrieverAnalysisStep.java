package com.melnevo.core.analysis.trigger;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Retriever steps cannot override execute; they implement executeAndReturnCommitResult, whose
 * result, including null, is always passed to the output commit consumer.
 */
public abstract non-sealed class ChangeRetrieverAnalysisStep extends AnalysisStepBase {

	@Override
	public final void execute() throws Exception {
		context.consumeOutputCommit(executeAndReturnCommitResult());
	}

	/** Runs a concrete change retrieval and returns the resulting commit, if any. */
	protected abstract @Nullable CommitDescriptor executeAndReturnCommitResult() throws Exception;

	/** The incoming commit. */
	protected @Nullable CommitDescriptor getSchedulingCommit() {
		return context.getSchedulingCommit();
	}

}
