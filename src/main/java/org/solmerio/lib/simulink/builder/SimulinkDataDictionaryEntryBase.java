package org.solmerio.lib.simulink.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Base class of the data dictionary entries: a name and the properties read for the entry. */
public abstract class SimulinkDataDictionaryEntryBase implements ISimulinkDataDictionaryEntry {

	/** The name. */
	private final String name;

	/** The properties of the entry (e.g. {@code DataType}, {@code Value}). */
	private final Map<String, String> properties = new LinkedHashMap<>();

	/** Constructor. */
	protected SimulinkDataDictionaryEntryBase(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/** Sets a property. */
	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	/** Returns a property or {@code null}. */
	public @Nullable String getProperty(String key) {
		return properties.get(key);
	}

	/** Returns all properties. */
	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public @Nullable String getDataType() {
		return properties.get("DataType");
	}

	@Override
	public String toString() {
		return getEntryType() + " " + name + " " + properties;
	}
}
