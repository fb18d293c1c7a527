package org.solmerio.lib.simulink.builder;

import org.jspecify.annotations.Nullable;

/** A configuration set ({@code Simulink.ConfigSet}) whose properties are the model configuration parameters. */
public class SimulinkConfigSet extends SimulinkDataDictionaryEntryBase {

	/** Constructor. */
	public SimulinkConfigSet(String name) {
		super(name);
	}

	@Override
	public String getEntryType() {
		return "configuration set";
	}

	/** Returns a configuration parameter or {@code null}. */
	public @Nullable String getParameter(String name) {
		return getProperty(name);
	}
}
