/*
 * Runs a retriever subclass's logic and passes each post-trigger action it returns to the shared
 * context.
 */
package com.melnevo.core.analysis.trigger;

import java.util.Collection;

/**
 * Base class for triggers which retrieve changes, but do not persist them
 * themselves.
 */
public abstract non-sealed class ChangeRetrieverAnalysisStep extends AnalysisStepBase {

    public static final String CHANGE_PERSISTER_CLASS_PARAMETER = "change-persister-class";

    @Override
    public final void execute() throws Exception {
        // Actions are added only once the whole collection is returned, so if the retriever
        // throws, none are added.
        executeChangeRetriever().forEach(this::addPostTriggerAction);
    }

    protected abstract Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeChangeRetriever() throws Exception;

    private void addPostTriggerAction(IPostTriggerAction.IChangeRetrieverPostTriggerAction action) {
        getContext().addPostTriggerAction(action);
    }

}
