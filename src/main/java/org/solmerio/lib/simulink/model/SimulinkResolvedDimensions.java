package org.solmerio.lib.simulink.model;

import java.io.Serial;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** The signal dimensions resolved for the out-ports of the blocks of a model (stored in dimension format). */
public class SimulinkResolvedDimensions extends SimulinkResolvedInformation {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Sets the dimension of all out-ports of the block. */
	public void setInformationForBlock(SimulinkBlock block, SimulinkMatrix dimension) {
		setOutputInformationForBlock(block, dimension.toDimensionFormat());
	}

	/** Sets the dimension of an out-port of the block. */
	public void setInformationForBlock(SimulinkBlock block, String portIndex, SimulinkMatrix dimension) {
		setOutputInformationForBlock(block, portIndex, dimension.toDimensionFormat());
	}

	/** Returns the dimensions of all out-ports of the block. */
	public Set<SimulinkMatrix> getDimensionalityForAllPorts(SimulinkBlock block) {
		Set<SimulinkMatrix> result = new LinkedHashSet<>();
		for (String dimension : getResolvedInformationForAllOutports(block)) {
			result.add(SimulinkMatrixFactory.createMatrixFromDimensions(dimension));
		}
		return result;
	}

	/** Returns the dimension of the signal entering the given in-port of the block or {@code null}. */
	public @Nullable SimulinkMatrix getInputDimensionality(SimulinkBlock block, String portIndex) {
		String dimension = getInputInformation(block, portIndex);
		if (dimension == null) {
			return null;
		}
		return SimulinkMatrixFactory.createMatrixFromDimensions(dimension);
	}

	/** Returns the dimensions of the signals entering the block. */
	public Set<SimulinkMatrix> getInputDimensionalities(SimulinkBlock block) {
		return new LinkedHashSet<>(getInputDimensionalitiesAsList(block));
	}

	/** Returns the dimensions of the signals entering the block in port order (unresolved ports are skipped). */
	public List<SimulinkMatrix> getInputDimensionalitiesAsList(SimulinkBlock block) {
		List<SimulinkMatrix> result = new ArrayList<>();
		for (SimulinkInPort port : block.getInPorts()) {
			SimulinkMatrix dimension = getInputDimensionality(block, port.getIndex());
			if (dimension != null) {
				result.add(dimension);
			}
		}
		return result;
	}
}
