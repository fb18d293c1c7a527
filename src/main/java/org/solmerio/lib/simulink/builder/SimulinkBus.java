package org.solmerio.lib.simulink.builder;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** A bus object ({@code Simulink.Bus}): a named structure of bus elements. */
public class SimulinkBus extends SimulinkDataDictionaryEntryBase {

	/** The elements of the bus. */
	private final List<SimulinkBusElement> busElements = new ArrayList<>();

	/** Constructor. */
	public SimulinkBus(String name) {
		super(name);
	}

	/** Adds a bus element. */
	public void addBusElement(SimulinkBusElement element) {
		busElements.add(element);
	}

	/** Returns the elements of the bus. */
	public List<SimulinkBusElement> getBusElements() {
		return busElements;
	}

	/** A bus is a data type itself, so its data type is {@code Bus: <name>}. */
	@Override
	public @Nullable String getDataType() {
		return "Bus: " + getName();
	}

	@Override
	public String getEntryType() {
		return "bus";
	}
}
