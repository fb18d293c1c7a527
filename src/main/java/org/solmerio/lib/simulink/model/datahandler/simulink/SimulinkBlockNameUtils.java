package org.solmerio.lib.simulink.model.datahandler.simulink;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Utility methods on the names and type names of blocks. */
public class SimulinkBlockNameUtils {

	private SimulinkBlockNameUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the type name shown for a block: the Stateflow block type ({@code SFBlockType}, e.g. "Chart" or
	 * "MATLAB Function") for Stateflow blocks, otherwise the type or, for library links and masked blocks, the source
	 * type.
	 */
	public static String getTypeOrSourceTypeOrStateflowType(SimulinkBlock block) {
		String stateflowType = block.getParameter("SFBlockType");
		if (stateflowType != null && !stateflowType.isEmpty() && !"NONE".equals(stateflowType)) {
			return stateflowType;
		}
		return SimulinkUtils.getTypeOrSourceType(block);
	}

	/**
	 * Returns whether the block still has the name the library browser gives to a new block of its kind (the name of
	 * the library block, possibly followed by a number).
	 */
	public static boolean hasNameUsedByLibraryExplorer(SimulinkBlock block) {
		return block.hasDefaultName();
	}
}
