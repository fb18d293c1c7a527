package org.solmerio.lib.simulink.model.stateflow;

/** A truth table function of a Stateflow chart (a function state with a decision and an action table). */
public class StateflowTruthTable extends StateflowState {

	/** Constructor. */
	public StateflowTruthTable(String stateflowId) {
		super(stateflowId);
	}

	@Override
	public boolean isTruthTable() {
		return true;
	}
}
