package org.solmerio.lib.simulink.types;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for Simulink data types. */
public class SimulinkDataTypeUtils {

	private SimulinkDataTypeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Determines the data type of a MATLAB value: {@code true}/{@code false} are boolean, casts such as
	 * {@code int8(3)} give their type, other values are double (the MATLAB default).
	 */
	public static String determineDataTypeOfValue(String value) {
		String trimmed = value.trim();
		if ("true".equals(trimmed) || "false".equals(trimmed)) {
			return "boolean";
		}
		int parenthesis = trimmed.indexOf('(');
		if (parenthesis > 0 && trimmed.endsWith(")")) {
			String function = trimmed.substring(0, parenthesis).trim();
			if (function.matches("u?int(8|16|32|64)|single|double|boolean|logical")) {
				return "logical".equals(function) ? "boolean" : function;
			}
		}
		return "double";
	}
}
