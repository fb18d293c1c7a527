package org.solmerio.lib.simulink.builder;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * An entry of a data dictionary or of the model workspace (parameter, signal, bus, enumeration ...). Entries are
 * serializable, as dictionaries are stored as extracted values of check phases.
 */
public interface ISimulinkDataDictionaryEntry extends Serializable {

	/** Returns the name of the entry. */
	String getName();

	/** Returns the data type of the entry or {@code null} if it has none. */
	@Nullable
	String getDataType();

	/** Returns a human-readable description of the kind of entry (e.g. "parameter"), used in messages. */
	String getEntryType();
}
