package org.solmerio.lib.simulink.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A store of data entries by name: the model workspace or a data dictionary. It is serializable, as data dictionaries
 * are stored as extracted values of check phases.
 */
public class SimulinkDataStorage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The entries by name. */
	private final Map<String, ISimulinkDataDictionaryEntry> entries = new LinkedHashMap<>();

	/** Adds (or replaces) an entry. */
	public void addEntry(ISimulinkDataDictionaryEntry entry) {
		entries.put(entry.getName(), entry);
	}

	/** Returns all entries. */
	public List<ISimulinkDataDictionaryEntry> getEntries() {
		return new ArrayList<>(entries.values());
	}

	/** Returns the entry with the given name. */
	public Optional<ISimulinkDataDictionaryEntry> findEntry(String name) {
		return Optional.ofNullable(entries.get(name));
	}

	/** Returns whether an entry with the given name exists. */
	public boolean containsEntry(String name) {
		return entries.containsKey(name);
	}

	/** Returns the parameter object with the given name. */
	public Optional<SimulinkParameter> findParameter(String name) {
		return findEntry(name).filter(SimulinkParameter.class::isInstance).map(SimulinkParameter.class::cast);
	}

	/** Returns the bus objects. */
	public List<SimulinkBus> getBuses() {
		return entries.values().stream().filter(SimulinkBus.class::isInstance).map(SimulinkBus.class::cast).toList();
	}

	/** Returns the names of all entries. */
	public Set<String> getEntryNames() {
		return new LinkedHashSet<>(entries.keySet());
	}
}
