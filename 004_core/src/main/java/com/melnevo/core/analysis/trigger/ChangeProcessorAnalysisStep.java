package com.melnevo.core.analysis.trigger;

import com.cronutils.utils.Preconditions;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Analysis step that processes the changes of the commit it was scheduled for. Processors must always be scheduled
 * with a scheduling commit.
 */
public abstract non-sealed class ChangeProcessorAnalysisStep extends AnalysisStepBase {

	/** The commit that this processor is meant to process. */
	protected @NonNull CommitDescriptor getSchedulingCommit() {
		// A null scheduling commit is rejected here with an IllegalArgumentException instead of
		// being handed to the processor.
		Preconditions.checkArgument(context.getSchedulingCommit() != null, "Change processor analysis step was scheduled without a scheduling commit. This hints at a systemic bug and should be reported to support@vendor.example.");
		return context.getSchedulingCommit();
	}
}
