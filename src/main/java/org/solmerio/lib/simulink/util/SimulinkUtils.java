package org.solmerio.lib.simulink.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.builder.SimulinkModelBuilder;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;

/** Utility methods for Simulink models. */
public class SimulinkUtils {

	/** The floating point data types. */
	public static final Set<String> FLOATING_POINT_TYPES = Set.of("double", "single", "half");

	private SimulinkUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses a model file ({@code .mdl} or {@code .slx}, by extension); library links are resolved with the given
	 * function, which returns the model for a library name (or {@code null}).
	 */
	public static SimulinkModel parseModelFromByteArray(byte[] content, String uniformPath,
			Function<String, SimulinkModel> modelResolver) throws IOException, SimulinkModelBuildingException {
		return SimulinkModelBuilder.buildModel(content, uniformPath, modelResolver);
	}

	/** Returns whether the path is a Simulink model file ({@code .mdl} or {@code .slx}). */
	public static boolean isSimulinkModelPath(String path) {
		String lower = path.toLowerCase();
		return lower.endsWith(".mdl") || lower.endsWith(".slx");
	}

	/** Returns whether the path is a data dictionary ({@code .sldd}). */
	public static boolean isSimulinkDataDictionary(String path) {
		return path.toLowerCase().endsWith(".sldd");
	}

	/** Returns the file name without folders and extension (the name models use to refer to each other). */
	public static String extractSimpleFileName(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		return name;
	}

	/**
	 * Parses a MATLAB numeric array such as {@code [10, 20; 30 40]} (separators: comma, semicolon, whitespace) into
	 * its values; {@code null} and non-numeric parts give an empty or shorter array.
	 */
	public static double[] getDoubleParameterArray(@Nullable String value) {
		if (value == null) {
			return new double[0];
		}
		String inner = value.trim().replaceAll("^\\[|\\]$", "").trim();
		if (inner.isEmpty()) {
			return new double[0];
		}
		List<Double> values = new ArrayList<>();
		for (String part : inner.split("[\\s,;]+")) {
			try {
				values.add(Double.parseDouble(part));
			} catch (NumberFormatException e) {
				// not a number (e.g. a variable name); skipped
			}
		}
		return values.stream().mapToDouble(Double::doubleValue).toArray();
	}

	/**
	 * Lists all blocks below the given block in depth-first order (the block itself excluded). The contents of
	 * masked subsystems and of Stateflow blocks are only listed if requested.
	 */
	public static List<SimulinkBlock> listBlocksDepthFirst(SimulinkBlock block, boolean includeMaskedSubsystemContent,
			boolean includeStateflowBlockContent) {
		List<SimulinkBlock> result = new ArrayList<>();
		collectBlocks(block, includeMaskedSubsystemContent, includeStateflowBlockContent, result);
		return result;
	}

	/** Collects the sub blocks recursively. */
	private static void collectBlocks(SimulinkBlock block, boolean includeMaskedSubsystemContent,
			boolean includeStateflowBlockContent, List<SimulinkBlock> result) {
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			result.add(subBlock);
			if (!includeMaskedSubsystemContent && isMaskedSubsystem(subBlock)
					|| !includeStateflowBlockContent && subBlock instanceof StateflowBlock) {
				continue;
			}
			collectBlocks(subBlock, includeMaskedSubsystemContent, includeStateflowBlockContent, result);
		}
	}

	/** Lists the blocks of the given types below the block (see {@link #listBlocksDepthFirst}). */
	public static List<SimulinkBlock> listBlocksOfTypesDepthFirst(SimulinkBlock block, Set<String> types,
			boolean includeMaskedSubsystemContent, boolean includeStateflowBlockContent) {
		return listBlocksDepthFirst(block, includeMaskedSubsystemContent, includeStateflowBlockContent).stream()
				.filter(subBlock -> types.contains(subBlock.getType())).toList();
	}

	/** Returns whether the block is a subsystem. */
	public static boolean isSubsystem(@Nullable SimulinkBlock block) {
		return block != null && block.isOfType("SubSystem");
	}

	/** Returns whether the block is a masked subsystem (a subsystem with a mask). */
	public static boolean isMaskedSubsystem(SimulinkBlock block) {
		return isSubsystem(block) && !(block instanceof StateflowBlock)
				&& ("on".equals(block.getParameter("Mask")) || block.getDeclaredParameter("MaskType") != null);
	}

	/** Returns whether the block is an Inport block. */
	public static boolean isInport(SimulinkBlock block) {
		return block.isOfType("Inport");
	}

	/** Returns whether the block is an Outport block. */
	public static boolean isOutport(SimulinkBlock block) {
		return block.isOfType("Outport");
	}

	/** Returns whether the block is a From block. */
	public static boolean isFromBlock(SimulinkBlock block) {
		return block.isOfType("From");
	}

	/** Returns the {@code Port} parameter of an Inport or Outport block, "1" if not set. */
	public static String getPortParameterOrDefault(SimulinkBlock block) {
		String port = block.getParameter("Port");
		if (port == null) {
			return "1";
		}
		return port;
	}

	/** Returns the source type for library links and masked blocks that have one, otherwise the block type. */
	public static String getTypeOrSourceType(SimulinkBlock block) {
		String sourceType = block.getSourceType();
		if (sourceType != null && !sourceType.isEmpty() && (block.isOfType("Reference") || block.isOfType("SubSystem")
				|| block.isOfType("S-Function"))) {
			return sourceType;
		}
		return String.valueOf(block.getType());
	}
}
