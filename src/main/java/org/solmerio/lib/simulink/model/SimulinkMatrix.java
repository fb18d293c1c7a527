package org.solmerio.lib.simulink.model;

import java.util.Objects;

/**
 * The dimensions of a signal. A dimension of -1 means the dimension is not present: (-1, -1) is a scalar, (n, -1) a
 * one-dimensional vector of n elements, (r, c) a matrix (row or column vectors have 1 as one of the dimensions).
 */
public class SimulinkMatrix {

	/** The number of rows, -1 if not present. */
	private final long numberOfRows;

	/** The number of columns, -1 if not present. */
	private final long numberOfColumns;

	/** Constructor. */
	public SimulinkMatrix(long numberOfRows, long numberOfColumns) {
		this.numberOfRows = numberOfRows;
		this.numberOfColumns = numberOfColumns;
	}

	/** Returns the number of rows (-1 if not present). */
	public long getNumberOfRows() {
		return numberOfRows;
	}

	/** Returns the number of columns (-1 if not present). */
	public long getNumberOfColumns() {
		return numberOfColumns;
	}

	/** Returns the number of elements of the signal. */
	public long getNumberOfElements() {
		return Math.max(1, numberOfRows) * Math.max(1, numberOfColumns);
	}

	/** Returns whether the signal is a scalar. */
	public boolean isScalar() {
		return getNumberOfElements() == 1;
	}

	/**
	 * Returns whether a signal of this dimension can be expanded to the given one: scalars expand to everything,
	 * other signals only to signals with the same number of elements.
	 */
	public boolean expandableTo(SimulinkMatrix other) {
		return isScalar() || getNumberOfElements() == other.getNumberOfElements();
	}

	/**
	 * Returns the dimension in the format of the {@code PortDimensions} parameter: {@code 1} for scalars, {@code n}
	 * for one-dimensional vectors and {@code [r c]} for matrices.
	 */
	public String toDimensionFormat() {
		if (numberOfRows < 0 && numberOfColumns < 0) {
			return "1";
		}
		if (numberOfColumns < 0) {
			return String.valueOf(numberOfRows);
		}
		return "[" + Math.max(1, numberOfRows) + " " + numberOfColumns + "]";
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SimulinkMatrix matrix && matrix.numberOfRows == numberOfRows
				&& matrix.numberOfColumns == numberOfColumns;
	}

	@Override
	public int hashCode() {
		return Objects.hash(numberOfRows, numberOfColumns);
	}

	@Override
	public String toString() {
		return toDimensionFormat();
	}
}
