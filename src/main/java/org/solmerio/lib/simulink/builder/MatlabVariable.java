package org.solmerio.lib.simulink.builder;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;

/** A plain MATLAB variable (e.g. a number or a matrix) stored in a data dictionary or the model workspace. */
public class MatlabVariable extends SimulinkDataDictionaryEntryBase {

	/** The value as written in MATLAB syntax, or {@code null}. */
	public @Nullable String value;

	/** Constructor. */
	public MatlabVariable(String name) {
		super(name);
	}

	@Override
	public String getEntryType() {
		return "MATLAB variable";
	}

	/** Returns the data type of the variable: the declared one or the one determined from the value. */
	@Override
	public @Nullable String getDataType() {
		String dataType = super.getDataType();
		if (dataType == null && value != null) {
			return SimulinkDataTypeUtils.determineDataTypeOfValue(value);
		}
		return dataType;
	}
}
