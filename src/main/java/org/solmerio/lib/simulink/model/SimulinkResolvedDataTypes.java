package org.solmerio.lib.simulink.model;

import java.io.Serial;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** The data types resolved for the out-ports of the blocks of a model. */
public class SimulinkResolvedDataTypes extends SimulinkResolvedInformation {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Returns the data type resolved for an out-port of the block or {@code null}. */
	public @Nullable String getResolvedOutputDataTypesForBlock(SimulinkBlock block, String portIndex) {
		return getResolvedOutputInformationForBlock(block, portIndex);
	}

	/** Returns the data types resolved for all out-ports of the block. */
	public Set<String> getResolvedDataTypesForAllOutports(SimulinkBlock block) {
		return getResolvedInformationForAllOutports(block);
	}

	/** Returns the data type of the signal entering the given in-port of the block, or {@code null}. */
	public @Nullable String getInputDataType(SimulinkBlock block, String portIndex) {
		return getInputInformation(block, portIndex);
	}

	/** Returns the data types of the signals entering the block. */
	public Set<String> getInputDataTypes(SimulinkBlock block) {
		Set<String> result = new LinkedHashSet<>();
		for (SimulinkInPort port : block.getInPorts()) {
			String dataType = getInputDataType(block, port.getIndex());
			if (dataType != null) {
				result.add(dataType);
			}
		}
		return result;
	}

	/** Returns the data types of the signals entering the given in-ports of the block. */
	public Set<String> getInputDataTypes(SimulinkBlock block, Set<String> portIndexes) {
		Set<String> result = new LinkedHashSet<>();
		for (String portIndex : portIndexes) {
			String dataType = getInputDataType(block, portIndex);
			if (dataType != null) {
				result.add(dataType);
			}
		}
		return result;
	}

	/** Returns the Inport blocks directly inside the given (sub)system whose output data type is not resolved. */
	public List<SimulinkBlock> getUnresolvedInportBlocks(SimulinkBlock block) {
		List<SimulinkBlock> result = new ArrayList<>();
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			if (SimulinkUtils.isInport(subBlock) && !contains(subBlock)) {
				result.add(subBlock);
			}
		}
		return result;
	}
}
