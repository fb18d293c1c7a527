package com.melnevo.core.analysis.trigger;

import java.util.Collection;

/**
 * This class marks the first two responsibilities in the connector ecosystem. Connectors implementing this type of
 * Analysis Step are responsible for:
 * <ol>
 *     <li>Receiving build events</li>
 *     <li>Triggering Change Retrievers</li>
 * </ol>
 *
 * @see ChangeRetrieverAnalysisStep
 * @see ChangePersisterAnalysisStep
 */
public abstract non-sealed class ChangeSynchronizerAnalysisStep extends AnalysisStepBase
		implements IConnectorSpecificAnalysisStep {

	@Override
	public final void execute() throws Exception {
		// Final so subclasses only return actions; each is forwarded to the context in iteration
		// order.
		executeChangeSynchronizer().forEach(this::addPostTriggerAction);
	}

	/**
	 * Should trigger the {@link ChangeRetrieverAnalysisStep} for the branch using {@link
	 * IPostTriggerAction}.
	 *
	 * @return The actions that should be executed after this trigger
	 */
	protected abstract Collection<? extends IPostTriggerAction.IChangeSynchronizerPostTriggerAction> executeChangeSynchronizer()
			throws Exception;

	// Typed to synchronizer actions so only the sealed synchronizer subset can be recorded from
	// this step.
	private void addPostTriggerAction(IPostTriggerAction.IChangeSynchronizerPostTriggerAction action) {
		getContext().addPostTriggerAction(action);
	}
}
