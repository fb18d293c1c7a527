package org.solmerio.lib.simulink.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.builder.SimulinkBus;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;

/** Utility methods for buses: bus objects of data dictionaries and the blocks selecting from buses. */
public class SimulinkBusUtils {

	/** The prefix of data types naming a bus object. */
	private static final String BUS_TYPE_PREFIX = "Bus: ";

	private SimulinkBusUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the block is an In/Out Bus Element block (an Inport or Outport in bus element mode). */
	public static boolean isBusElementPort(SimulinkBlock block) {
		return (block.isOfType("Inport") || block.isOfType("Outport"))
				&& "on".equals(block.getParameter("IsBusElementPort"));
	}

	/** Returns the names of the selected signals of a bus selector ({@code OutputSignals}, comma separated). */
	public static List<String> getOutputSignalNames(SimulinkBlock block) {
		String outputSignals = block.getParameter("OutputSignals");
		List<String> names = new ArrayList<>();
		if (outputSignals == null) {
			return names;
		}
		for (String name : outputSignals.split(",")) {
			if (!name.isBlank()) {
				names.add(name.trim());
			}
		}
		return names;
	}

	/**
	 * Looks up the bus element for each output signal of a bus selector, for the given input data type (
	 * {@code Bus: name}). Returns an empty list if the input is no bus object found in the dictionaries.
	 */
	public static List<Optional<SimulinkBusElement>> determineAllBusElementsInOutputSignals(SimulinkBlock block,
			String inputDataType, List<SimulinkDataDictionary> dictionaries) {
		if (!inputDataType.startsWith(BUS_TYPE_PREFIX)) {
			return List.of();
		}
		Optional<SimulinkBus> bus = SimulinkUtils.findDataDictionaryEntry(dictionaries,
				StringUtils.removeStart(inputDataType, BUS_TYPE_PREFIX), SimulinkBus.class);
		if (bus.isEmpty()) {
			return List.of();
		}
		List<Optional<SimulinkBusElement>> result = new ArrayList<>();
		for (String signalName : getOutputSignalNames(block)) {
			result.add(determineBusElement(signalName, bus.get(), dictionaries));
		}
		return result;
	}

	/**
	 * Returns the element of the bus with the signal's name. Names of nested signals ({@code a.b}) are followed
	 * through the buses that are the data types of the elements ({@code Bus: name}).
	 */
	public static Optional<SimulinkBusElement> determineBusElement(String signalName, SimulinkBus bus,
			List<SimulinkDataDictionary> dictionaries) {
		String first = StringUtils.substringBefore(signalName, ".");
		Optional<SimulinkBusElement> element = bus.getBusElements().stream()
				.filter(busElement -> busElement.getName().equals(first)).findFirst();
		if (element.isEmpty() || !signalName.contains(".")) {
			return element;
		}
		String dataType = element.get().getDataType();
		if (dataType == null || !dataType.startsWith(BUS_TYPE_PREFIX)) {
			return Optional.empty();
		}
		Optional<SimulinkBus> nestedBus = SimulinkUtils.findDataDictionaryEntry(dictionaries,
				StringUtils.removeStart(dataType, BUS_TYPE_PREFIX), SimulinkBus.class);
		return nestedBus.flatMap(
				nested -> determineBusElement(StringUtils.substringAfter(signalName, "."), nested, dictionaries));
	}
}
