package com.melnevo.core.analysis.trigger;

import java.util.Collection;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.jspecify.annotations.NullMarked;

/**
 * Analysis Steps of this type mark the "final" point of the API change retrieval hierarchy. The job of Change
 * Persisters is to persist the commit metadata retrieved by the Change Retrievers.
 * <p>
 * A Change Persister is always scheduled with a parented scheduling commit.
 *
 * @see ChangeRetrieverAnalysisStep
 * @see ChangeSynchronizerAnalysisStep
 */
@NullMarked
public abstract non-sealed class ChangePersisterAnalysisStep extends AnalysisStepBase
		implements IConnectorSpecificAnalysisStep {

	@Override
	public final void execute() throws Exception {
		// Final so subclasses cannot bypass the typed hook; every returned action is forwarded to
		// the context in iteration order.
		executeChangePersister().forEach(this::addPostTriggerAction);
	}

	/**
	 * Persists the retrieved commit metadata.
	 *
	 * @return The actions that should be executed after this trigger
	 */
	protected abstract Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> executeChangePersister()
			throws Exception;

	// Typed to persister actions so only the sealed persister subset can be recorded from this
	// step.
	private void addPostTriggerAction(IPostTriggerAction.IChangePersisterPostTriggerAction action) {
		getContext().addPostTriggerAction(action);
	}

	/**
	 * Returns the commit at which this Change Persister was scheduled.
	 * <p>
	 * If the Change Persister does not have a parented scheduling commit, an exception will be thrown.
	 */
	protected final CommitDescriptor getSchedulingCommit() {
		return getParentedSchedulingCommit().getCommit();
	}

	/**
	 * Returns the parented commit at which this Change Persister was scheduled.
	 * <p>
	 * If the Change Persister does not have a parented scheduling commit, an exception will be thrown.
	 */
	protected final ParentedCommitDescriptor getParentedSchedulingCommit() {
		// Exhaustive over the commit type plus null; only a parented commit is valid, the other two
		// throw IllegalStateException.
		return switch (this.context.getSchedulingCommit()) {
			case ParentedCommitDescriptor parentedCommit -> parentedCommit;
			// A plain scheduling commit cannot occur by the contract of CP.
			case CommitDescriptor schedulingCommit -> throw new IllegalStateException(
					"Change persister analysis step (%s) was scheduled with a non-parented scheduling commit (%s). This hints at a systemic bug and should be reported to support@vendor.example.".formatted(this.getClass(), schedulingCommit));
			case null -> throw new IllegalStateException(
					"Change persister analysis step (%s) was scheduled without a scheduling commit. This hints at a systemic bug and should be reported to support@vendor.example.".formatted(this.getClass()));
		};
	}
}
