package com.melnevo.core.analysis.trigger;

import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;

import java.util.Collection;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.jspecify.annotations.NullMarked;

/**
 * base class for triggers which persist changes retrieved by a {@link ChangeRetrieverAnalysisStep}.
 */
@NullMarked
public abstract non-sealed class ChangePersisterAnalysisStep extends AnalysisStepBase {

    // This constant and the one in the retriever class hold the same parameter string, so both
    // names look up a single configuration key.
    public static final String CHANGE_RETRIEVER_CLASS_PARAMETER = "change-persister-class";

    // Final so subclasses cannot skip registration; every returned action is handed to the context
    // in returned order.
    @Override
    public final void execute() throws Exception {
        executeChangePersister().forEach(this::addPostTriggerAction);
    }

    // The return type limits persisters to the persister action subset; an empty collection is
    // allowed and registers nothing.
    protected abstract Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> executeChangePersister() throws Exception;

    private void addPostTriggerAction(IPostTriggerAction.IChangePersisterPostTriggerAction action) {
        getContext().addPostTriggerAction(action);
    }

    /**
     * Returns the commit of the parented scheduling commit. Throws an {@link IllegalStateException} if the step was
     * scheduled without a parented scheduling commit.
     */
    protected final CommitDescriptor getSchedulingCommit() {
        return getParentedSchedulingCommit().getCommit();
    }

    /**
     * Returns the parented scheduling commit. Throws an {@link IllegalStateException} if the step was scheduled without a
     * scheduling commit or with a non-parented one.
     */
    protected final ParentedCommitDescriptor getParentedSchedulingCommit() {
        // Only a parented commit is accepted; a missing or plain commit fails fast instead of
        // letting the persister run without parent information.
        return switch (context.getSchedulingCommit()) {
            case null ->
                    throw new IllegalStateException("Change persister analysis step (%s) was scheduled without a scheduling commit. This hints at a systemic bug and should be reported to support@vendor.example.".formatted(getClass()));
            case ISchedulingCommit.ParentedCommit(ParentedCommitDescriptor p) -> p;
            case ISchedulingCommit.PlainCommit c ->
                    throw new IllegalStateException("Change persister analysis step (%s) was scheduled with a non-parented scheduling commit (%s). This hints at a systemic bug and should be reported to support@vendor.example.".formatted(getClass(), c));
        };
    }

}
