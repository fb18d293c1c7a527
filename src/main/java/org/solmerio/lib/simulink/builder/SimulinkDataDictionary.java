package org.solmerio.lib.simulink.builder;

import java.util.ArrayList;
import java.util.List;

/** A data dictionary file ({@code .sldd}): its entries and the dictionaries it references. */
public class SimulinkDataDictionary extends SimulinkDataStorage {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the dictionary. */
	private final String uniformPath;

	/** The file names of the referenced dictionaries. */
	private final List<String> subDataDictionaries = new ArrayList<>();

	/** Constructor. */
	public SimulinkDataDictionary(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path of the dictionary. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Adds the file name of a referenced dictionary. */
	public void addSubDataDictionary(String fileName) {
		subDataDictionaries.add(fileName);
	}

	/** Returns the file names of the referenced dictionaries. */
	public List<String> getSubDataDictionaries() {
		return subDataDictionaries;
	}

	/**
	 * Returns a textual representation with one line per entry ({@code kind name: properties}), used to show the
	 * dictionary as text.
	 */
	public String buildLineBasedRepresentation() {
		StringBuilder builder = new StringBuilder();
		for (String subDictionary : subDataDictionaries) {
			builder.append("reference ").append(subDictionary).append('\n');
		}
		for (ISimulinkDataDictionaryEntry entry : getEntries()) {
			builder.append(entry.getEntryType()).append(' ').append(entry.getName());
			if (entry instanceof SimulinkDataDictionaryEntryBase base && !base.getProperties().isEmpty()) {
				builder.append(": ").append(base.getProperties());
			}
			if (entry instanceof SimulinkBus bus) {
				for (SimulinkBusElement element : bus.getBusElements()) {
					builder.append("\n  ").append(element.getName()).append(": ").append(element.getDataType());
				}
			}
			builder.append('\n');
		}
		return builder.toString();
	}
}
