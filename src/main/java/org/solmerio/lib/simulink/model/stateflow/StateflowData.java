package org.solmerio.lib.simulink.model.stateflow;

/**
 * A data declaration (variable, input, output, parameter ...) of a Stateflow machine, chart or state. Its scope is
 * the {@code scope} parameter, its type the {@code dataType} parameter (or {@code props.type.method} etc.).
 */
public class StateflowData extends StateflowDeclBase<StateflowDeclContainerBase<?>> {

	/** Constructor. */
	public StateflowData(String stateflowId) {
		super(stateflowId);
	}
}
