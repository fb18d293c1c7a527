package com.melnevo.core.analysis.trigger;

import java.util.Collection;

/**
 * Analysis Steps of this type import commit metadata from the Change source as configured.
 * <p>
 * This includes:
 * <ol>
 *     <li>Calling the Change source</li>
 *     <li>Parsing response data</li>
 *     <li>Saving data to local store</li>
 *     <li>Triggering the next step of the process for each retrieved revision</li>
 * </ol>
 */
public abstract non-sealed class ChangeRetrieverAnalysisStep extends AnalysisStepBase
		implements IConnectorSpecificAnalysisStep {

	/**
	 * The name of the parameter holding the change persister class.
	 */
	public static final String CHANGE_PERSISTER_CLASS_PARAMETER = "change-persister-class";

	@Override
	public final void execute() throws Exception {
		// Final so subclasses only return actions; each is forwarded to the context in iteration
		// order.
		executeChangeRetriever().forEach(this::addPostTriggerAction);
	}

	/**
	 * Retrieves the changes from the Change source.
	 *
	 * @return The actions that should be executed after this trigger
	 */
	protected abstract Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeChangeRetriever()
			throws Exception;

	// Typed to retriever actions so only the sealed retriever subset can be recorded from this
	// step.
	private void addPostTriggerAction(IPostTriggerAction.IChangeRetrieverPostTriggerAction action) {
		getContext().addPostTriggerAction(action);
	}
}
