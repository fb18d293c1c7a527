package org.solmerio.lib.simulink.model;

import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates {@link SimulinkMatrix} objects from dimension strings and MATLAB values. */
public class SimulinkMatrixFactory {

	private SimulinkMatrixFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Creates the matrix for a dimension string as used in the {@code PortDimensions} parameter ({@code 1},
	 * {@code n}, {@code [r c]}; {@code -1} (inherited) and unparsable values give a scalar).
	 */
	public static SimulinkMatrix createMatrixFromDimensions(String dimensions) {
		String trimmed = dimensions.trim();
		if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
			trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
		}
		String[] parts = trimmed.split("[\\s,;]+");
		try {
			if (parts.length == 1) {
				long length = Long.parseLong(parts[0]);
				if (length <= 1) {
					return new SimulinkMatrix(-1, -1);
				}
				return new SimulinkMatrix(length, -1);
			}
			if (parts.length == 2) {
				long rows = Long.parseLong(parts[0]);
				long columns = Long.parseLong(parts[1]);
				if (rows == 1 && columns == 1) {
					return new SimulinkMatrix(-1, -1);
				}
				if (rows == 1) {
					return new SimulinkMatrix(-1, columns);
				}
				return new SimulinkMatrix(rows, columns);
			}
		} catch (NumberFormatException e) {
			// not a literal dimension; treated as scalar below
		}
		return new SimulinkMatrix(-1, -1);
	}

	/**
	 * Creates the matrices of the given MATLAB values (e.g. {@code 5}, {@code [1 2 3]}, {@code [1 2; 3 4]}). Values
	 * that are no literal numbers or matrices (e.g. variable names) are skipped. Row vectors are returned as
	 * one-dimensional vectors if {@code vectorAs1D} is set.
	 */
	public static Set<SimulinkMatrix> createMatrixFromValues(Set<String> values, boolean vectorAs1D) {
		Set<SimulinkMatrix> matrices = new HashSet<>();
		for (String value : values) {
			SimulinkMatrix matrix = createMatrixFromValue(value, vectorAs1D);
			if (matrix != null) {
				matrices.add(matrix);
			}
		}
		return matrices;
	}

	/** Creates the matrix of one MATLAB value or returns {@code null} if it is no literal. */
	private static @Nullable SimulinkMatrix createMatrixFromValue(String value, boolean vectorAs1D) {
		String trimmed = value.trim();
		boolean bracketed = trimmed.startsWith("[") && trimmed.endsWith("]");
		if (bracketed) {
			trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
		}
		String[] rows = trimmed.split(";", -1);
		int columns = -1;
		for (String row : rows) {
			String[] elements = row.trim().split("[\\s,]+");
			for (String element : elements) {
				if (!isNumberLiteral(element)) {
					return null;
				}
			}
			if (columns >= 0 && columns != elements.length) {
				return null;
			}
			columns = elements.length;
		}
		if (rows.length == 1 && columns == 1) {
			return new SimulinkMatrix(-1, -1);
		}
		if (rows.length == 1) {
			return vectorAs1D ? new SimulinkMatrix(columns, -1) : new SimulinkMatrix(-1, columns);
		}
		return new SimulinkMatrix(rows.length, columns);
	}

	/** Returns whether the string is a numeric literal (including {@code true}/{@code false}, inf and NaN). */
	private static boolean isNumberLiteral(String element) {
		if ("true".equals(element) || "false".equals(element) || "inf".equalsIgnoreCase(element)
				|| "-inf".equalsIgnoreCase(element) || "nan".equalsIgnoreCase(element)) {
			return true;
		}
		try {
			Double.parseDouble(element);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
