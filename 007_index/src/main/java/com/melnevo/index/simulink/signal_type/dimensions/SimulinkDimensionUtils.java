/*
 * Static helpers that pick the largest of a set of matrices by row count and then column count,
 * and that compare matrices by shape alone.
 */
package com.melnevo.index.simulink.signal_type.dimensions;

import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.lib.simulink.model.SimulinkMatrix;
import org.solmerio.lib.simulink.model.SimulinkMatrixFactory;

public class SimulinkDimensionUtils {

	static Optional<SimulinkMatrix> getLargestMatrixFromConstantValues(Set<String> values, boolean vectorAs1D) {
		Set<SimulinkMatrix> matrices = SimulinkMatrixFactory.createMatrixFromValues(values, vectorAs1D);
		return selectLargestMatrix(matrices);
	}

	/**
	 * An empty set gives an empty result.
	 */
	static Optional<SimulinkMatrix> getLargestCommonSignalDimension(Set<SimulinkMatrix> dimensions) {
		Optional<SimulinkMatrix> largestMatrix = selectLargestMatrix(dimensions);
		if (largestMatrix.isEmpty()) {
			return Optional.empty();
		}

		// The largest matrix is returned only if every matrix in the set can expand to it; any
		// matrix that cannot makes the result empty.
		if (dimensions.stream().allMatch(m -> m.expandableTo(largestMatrix.get()))) {
			return largestMatrix;
		}
		return Optional.empty();
	}

	/**
	 * Returns a matrix with the largest number of rows and columns.
	 */
	static Optional<SimulinkMatrix> selectLargestMatrix(Set<SimulinkMatrix> matrices) {
		// Rows dominate and columns only break ties, so 3x1 beats 2x100. An empty set yields an
		// empty Optional.
		return matrices.stream()
				.max(Comparator.comparing(SimulinkMatrix::getNumberOfRows)
						.thenComparing((Function<SimulinkMatrix, Long>) SimulinkMatrix::getNumberOfColumns));
	}

	static boolean haveEqualDimension(SimulinkMatrix m1, SimulinkMatrix m2) {
		return m1.getNumberOfRows() == m2.getNumberOfRows() && m1.getNumberOfColumns() == m2.getNumberOfColumns();
	}
}
