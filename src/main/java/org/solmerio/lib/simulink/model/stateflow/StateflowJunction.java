package org.solmerio.lib.simulink.model.stateflow;

/** A junction (connective or history junction) of a Stateflow chart. */
public class StateflowJunction extends StateflowNodeBase {

	/** Constructor. */
	public StateflowJunction(String stateflowId) {
		super(stateflowId);
	}

	/** Returns the type of the junction ({@code CONNECTIVE_JUNCTION} or {@code HISTORY_JUNCTION}). */
	public String getType() {
		String type = getParameter("type");
		if (type == null) {
			return "CONNECTIVE_JUNCTION";
		}
		return type;
	}
}
