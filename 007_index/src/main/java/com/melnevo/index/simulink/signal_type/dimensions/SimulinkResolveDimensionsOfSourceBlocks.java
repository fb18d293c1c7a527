package com.melnevo.index.simulink.signal_type.dimensions;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkMatrix;
import org.solmerio.lib.simulink.model.SimulinkMatrixFactory;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

class SimulinkResolveDimensionsOfSourceBlocks {

	private final SimulinkDimensionUpdater updater;

	SimulinkResolveDimensionsOfSourceBlocks(SimulinkDimensionUpdater updater) {
		this.updater = updater;
	}

	/**
	 * Finds all source blocks in the model and updates their dimensionality using the information available on them.
	 *
	 * @param model The Simulink model to analyze.
	 */
	void resolveDimensionality(SimulinkModel model) {
		// Only source blocks are resolved here, plus outports; blocks whose PortDimensions is -1
		// (inherited) are excluded.
		List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(model, true, true).stream()
				.filter(SimulinkResolveDimensionsOfSourceBlocks::isSourceBlockWithoutInheritance).toList();
		for (SimulinkBlock block : blocks) {
			resolveDimensionality(block);
		}
	}

	private void resolveDimensionality(SimulinkBlock block) {
		Set<String> constantValues = getConstantValues(block);
		boolean vectorAs1D = interpretVectorParamsAs1D(block);
		// Dimensions written in parameter values take precedence over the declared PortDimensions.
		Optional<SimulinkMatrix> matrix = SimulinkDimensionUtils.getLargestMatrixFromConstantValues(constantValues,
				vectorAs1D);
		// When a matrix is found, PortDimensions is never consulted.
		if (matrix.isPresent()) {
			updater.updateDimension(block, matrix.get());
			return;
		}
		Optional<String> portDimension = getPortDimension(block);
		portDimension.ifPresent(s -> updater.updateDimension(block, SimulinkMatrixFactory.createMatrixFromDimensions(s)));
	}

	private static boolean isSourceBlockWithoutInheritance(SimulinkBlock b) {
		// Outports count as sources because their declared PortDimensions can fix the signal size.
		return (b.getInPorts().isEmpty() || SimulinkUtils.isOutport(b))
				&& !"-1".equals(b.getParameter("PortDimensions"));
	}

	private static boolean interpretVectorParamsAs1D(SimulinkBlock b) {
		// Only the exact value "on" enables 1D interpretation; a missing parameter counts as off.
		return "on".equals(b.getParameter("VectorParams1D"));
	}

	/**
	 * Collects all constants from a block that may define a signal and return them as a set.
	 *
	 * @param block The input Source block.
	 * @return A set of all constants inside the block that may define the output signal.
	 */
	private static Set<String> getConstantValues(SimulinkBlock block) {
		Set<String> values = new HashSet<>();
		// Seed is collected for every block type, not only the noise generators.
		values.add(block.getParameter("Seed"));
		// The trailing period is part of the source type string and must match exactly.
		if (block.isOfSourceType("Band-Limited White Noise.")) {
			values.add(block.getParameter("Cov"));
		} else if (block.isOfSourceType("chirp")) {
			values.add(block.getParameter("f1"));
			values.add(block.getParameter("f2"));
			values.add(block.getParameter("T"));
		} else if (block.isOfType("Constant") || block.isOfSourceType("Enumerated Constant")) {
			values.add(block.getParameter("Value"));
		} else if (block.isOfType("DiscretePulseGenerator") || block.isOfType("SignalGenerator")
				|| block.isOfType("Sin")) {
			values.add(block.getParameter("Amplitude"));
		} else if (block.isOfType("Step")) {
			values.add(block.getParameter("Before"));
			values.add(block.getParameter("After"));
		} else if (block.isOfSourceType("Ramp")) {
			values.add(block.getParameter("slope"));
			values.add(block.getParameter("start"));
			values.add(block.getParameter("InitialOutput"));
		}
		// Missing or empty parameters are dropped, so the set holds only real expressions and may
		// be empty.
		return values.stream().filter(v -> v != null && !v.isEmpty()).collect(Collectors.toSet());
	}

	/**
	 * Determines the signal's port dimensions from a given Simulink block instead of from its contents.
	 *
	 * @param block The input block to evaluate
	 * @return An optional containing the port dimensions if this information is available, otherwise empty
	 */
	private static Optional<String> getPortDimension(SimulinkBlock block) {
		String value = block.getParameter("PortDimensions");
		// -1 means inherited, so no dimension can be read from the block itself.
		if (value == null || value.isEmpty() || "-1".equals(value)) {
			return Optional.empty();
		}
		return Optional.of(value);
	}

}
