package org.solmerio.lib.simulink.builder;

import org.jspecify.annotations.Nullable;

/** A parameter object ({@code Simulink.Parameter}): a value with data type and storage class. */
public class SimulinkParameter extends SimulinkDataDictionaryEntryBase {

	/** The value as written in MATLAB syntax, or {@code null}. */
	public @Nullable String value;

	/** The storage class (e.g. {@code ExportedGlobal}), or {@code null}. */
	public @Nullable String storageClass;

	/** Constructor. */
	public SimulinkParameter(String name) {
		super(name);
	}

	@Override
	public String getEntryType() {
		return "parameter";
	}
}
