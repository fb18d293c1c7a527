package com.melnevo.core.analysis.trigger;

import com.cronutils.utils.Preconditions;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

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

	/**
	 * Returns the commit this processor is meant to process, with its parents.
	 * <p>
	 * Throws an {@link IllegalStateException} if the processor was scheduled with a commit without parents.
	 */
	protected @NonNull ParentedCommitDescriptor getParentedSchedulingCommit() {
		if (getSchedulingCommit() instanceof ParentedCommitDescriptor parentedCommit) {
			return parentedCommit;
		}
		throw new IllegalStateException("Change processor analysis step (%s) was scheduled with a non-parented scheduling commit (%s)."
				.formatted(getClass(), getSchedulingCommit()));
	}
}
