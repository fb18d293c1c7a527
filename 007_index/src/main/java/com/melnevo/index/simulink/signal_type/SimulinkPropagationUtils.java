package com.melnevo.index.simulink.signal_type;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Utility class for propagation of Simulink data types, signal labels and dimensions */
public class SimulinkPropagationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Return block that is referenced by an id. The block id is separated by '/' and represents a tree structure
	 * of blocks such that:
	 * <ul>
	 *   <li>root is the library</li>
	 *   <li>children have their parent's id with {@code "/"} + blockName appended</li>
	 * </ul>
	 * <p>
	 * Examples:
	 * <ul>
	 *   <li>signalSpecificationId is {@code [library_name]/[block]/[sub-block-name]}, then return [sub-block-name]</li>
	 *   <li>if signalSpecificationId is {@code [library_name]/[leaf-block]/unknownBlock}, then return {@code [library_name]}</li>
	 * </ul>
	 */
	public static @NonNull SimulinkBlock extractReferencedBlock(@NonNull SimulinkModel model,
			@Nullable String sourceBlock) {

		// A null reference means the model itself is meant, so the root is returned without
		// logging.
		if (sourceBlock == null) {
			return model;
		}

		// A single part holds only the library name and names no block inside it, e.g. "lib"
		// yields one part and is rejected, while "lib/A/B" walks A then B.
		String[] sourceBlockParts = sourceBlock.split("/");
		if (sourceBlockParts.length <= 1) {
			LOGGER.error(
					"Invalid source block detected (should have at least two parts separated by '/'): " + sourceBlock);
			return model;
		}

		// the first item is the library name, so we start from the second item
		SimulinkBlock parentBlock = model;
		// Index 0 is skipped because the model itself stands for the library root.
		for (int i = 1; i < sourceBlockParts.length; i++) {
			parentBlock = parentBlock.getSubBlock(sourceBlockParts[i]);
			// Any unresolvable segment falls back to the whole model rather than to the deepest
			// block found so far.
			if (parentBlock == null) {
				LOGGER.error("Block with ID " + sourceBlock + " not found in library "
						+ model.getUniformPath() + ". Assuming library root to be referenced.");
				return model;
			}
		}
		return parentBlock;
	}
}
