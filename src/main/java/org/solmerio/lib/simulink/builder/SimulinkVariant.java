package org.solmerio.lib.simulink.builder;

import org.jspecify.annotations.Nullable;

/** A variant object ({@code Simulink.Variant}) holding a variant condition. */
public class SimulinkVariant extends SimulinkDataDictionaryEntryBase {

	/** Constructor. */
	public SimulinkVariant(String name) {
		super(name);
	}

	@Override
	public String getEntryType() {
		return "variant";
	}

	/** Returns the variant condition ({@code Condition} property) or {@code null}. */
	public @Nullable String getCondition() {
		return getProperty("Condition");
	}
}
