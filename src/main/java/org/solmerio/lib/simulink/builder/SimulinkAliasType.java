package org.solmerio.lib.simulink.builder;

import org.jspecify.annotations.Nullable;

/** An alias type ({@code Simulink.AliasType}) giving another name to its base type. */
public class SimulinkAliasType extends SimulinkDataDictionaryEntryBase {

	/** Constructor. */
	public SimulinkAliasType(String name) {
		super(name);
	}

	@Override
	public String getEntryType() {
		return "alias type";
	}

	/** Returns the base type ({@code BaseType} property) or {@code null}. */
	public @Nullable String getBaseType() {
		return getProperty("BaseType");
	}
}
