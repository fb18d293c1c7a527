package org.solmerio.lib.simulink.model;

/**
 * A MATLAB object stored in the model file (e.g. an {@code Object} section of the model such as a configuration
 * object). Its parameters are the object's properties.
 */
public class SimulinkObject extends ParameterizedElement {

	/** The object's name (its {@code Name} or {@code $ObjectName} parameter as read). */
	private final String name;

	/** Constructor. */
	public SimulinkObject(String name) {
		this.name = name;
	}

	/** Returns the name of the object. */
	public String getName() {
		return name;
	}
}
