package org.solmerio.lib.simulink.model;

/** Base class of the elements of a Simulink model (blocks, ports, lines, annotations). */
public abstract class SimulinkElementBase extends ParameterizedElement {

	/** Returns the model this element belongs to. */
	public abstract SimulinkModel getModel();
}
