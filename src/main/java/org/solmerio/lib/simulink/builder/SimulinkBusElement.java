package org.solmerio.lib.simulink.builder;

/** An element of a bus object. */
public class SimulinkBusElement extends SimulinkDataDictionaryEntryBase {

	/** Constructor. */
	public SimulinkBusElement(String name) {
		super(name);
	}

	@Override
	public String getEntryType() {
		return "bus element";
	}
}
