package org.solmerio.lib.simulink.builder;

/** A signal object ({@code Simulink.Signal}) describing the data type, dimensions and storage class of a signal. */
public class SimulinkSignal extends SimulinkDataDictionaryEntryBase {

	/** Constructor. */
	public SimulinkSignal(String name) {
		super(name);
	}

	@Override
	public String getEntryType() {
		return "signal";
	}
}
