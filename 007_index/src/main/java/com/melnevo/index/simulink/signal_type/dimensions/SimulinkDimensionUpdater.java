/*
 * Converts SimulinkMatrix dimensions into the string form used by
 * SimulinkResolvedInformationUpdater. Both updateDimension overloads call toDimensionFormat and
 * pass the result to the inherited updateInformation, one with a port index and one without. The
 * updateRequired override accepts a new dimension only when it is not already known and is the
 * largest, comparing rows first and then columns.
 */
package com.melnevo.index.simulink.signal_type.dimensions;

import com.google.common.collect.Multimap;
import com.melnevo.index.simulink.signal_type.SimulinkResolvedInformationUpdater;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLink;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkMatrix;
import org.solmerio.lib.simulink.model.SimulinkMatrixFactory;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;

class SimulinkDimensionUpdater extends SimulinkResolvedInformationUpdater {

	public SimulinkDimensionUpdater(SimulinkResolvedDimensions resolvedDimensions,
			Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks) {
		super(resolvedDimensions, typeLinks);
	}

	void updateDimension(SimulinkBlock block, String index, SimulinkMatrix newDimension) {
		updateInformation(block, index, newDimension.toDimensionFormat());
	}

	void updateDimension(SimulinkBlock block, SimulinkMatrix newDimension) {
		updateInformation(block, newDimension.toDimensionFormat());
	}

	/**
	 * A null dimension is never an update. With no current dimensions, the new matrix is alone in
	 * the set, so it is the largest and is accepted. Example: with current 2x3, a new 4x1 gives
	 * true because 4 rows win; a new 1x5 gives false because 2x3 stays largest; a new 2x3 gives
	 * false because it is already present.
	 */
	@Override
	protected boolean updateRequired(Set<String> currentDimensions, String newDimension) {
		if (newDimension == null) {
			return false;
		}

		List<SimulinkMatrix> currentDimensionsMatrix = currentDimensions.stream()
				.map(SimulinkMatrixFactory::createMatrixFromDimensions).toList();
		Set<SimulinkMatrix> possibleDimensions = new HashSet<>(currentDimensionsMatrix);
		SimulinkMatrix newDimensionMatrix = SimulinkMatrixFactory.createMatrixFromDimensions(newDimension);
		possibleDimensions.add(newDimensionMatrix);

		Optional<SimulinkMatrix> updatedDimension = SimulinkDimensionUtils.selectLargestMatrix(possibleDimensions);
		// Update is required, if the new Dimension differs from the existing ones
		// and represents the largest matrix.
		return updatedDimension
				.filter(simulinkMatrix -> currentDimensionsMatrix.stream().noneMatch(
						m -> SimulinkDimensionUtils.haveEqualDimension(m, newDimensionMatrix))
						&& SimulinkDimensionUtils.haveEqualDimension(newDimensionMatrix, simulinkMatrix)).isPresent();
	}
}
