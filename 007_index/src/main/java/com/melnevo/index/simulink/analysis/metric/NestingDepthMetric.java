package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Returns nesting depth of a Simulink model. */
@SimulinkMetricAnalysis(name = "Model Nesting Depth", description = "Calculates the subsystem nesting depth in a model.", internalName = "#nesting", metricProperties = {}, aggregation = MetricDirectorySchemaEntry.EAggregation.MAX, qualityIndicator = "Structure")
public class NestingDepthMetric extends SimulinkMetricAnalysisBase {

	// Orders blocks by visible hierarchy level so the deepest subsystem is the maximum.
	private static final Comparator<SimulinkBlock> BY_LEVEL_COMPARATOR = Comparator
			.comparingInt(NestingDepthMetric::getLevel);

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		return (double) calculateSubsystemDepth(model);
	}

	/**
	 * Retrieves the subsystem depth for a block, i.e. the difference between the
	 * hierarchy level of its deepest subsystem and its own hierarchy level.
	 */
	public static int calculateSubsystemDepth(SimulinkBlock block) {
		// Without any subsystem below, the block itself is used, making the depth 0 rather than
		// empty.
		SimulinkBlock deepestSubsystem = getDeepestSubsystem(block).orElse(block);
		// For example, a deepest subsystem at level 3 under a block at level 1 gives a depth of 2.
		return getLevel(deepestSubsystem) - getLevel(block);
	}

	/** Returns deepest subsystem in a {@link SimulinkBlock}. */
	public static Optional<SimulinkBlock> getDeepestSubsystem(SimulinkBlock block) {
		List<SimulinkBlock> subsystems = SimulinkUtils.listBlocksOfTypesDepthFirst(block,
				Collections.singleton("SubSystem"), false, false);
		// When several subsystems share the deepest level, any one of them gives the same depth.
		return subsystems.stream().max(BY_LEVEL_COMPARATOR);
	}

	/**
	 * Returns hierarchy level of a {@link SimulinkBlock}. Hierarchy level
	 * calculations excludes all {@link SimulinkBlock}s that are not set to user
	 * visible, e.g. virtual subsystems.
	 */
	public static int getLevel(SimulinkBlock block) {
		// A block without a parent is the root and has level 0.
		if (block.getParent() == null) {
			return 0;
		}
		// A block that is not user visible adds no level of its own, so a visible subsystem inside
		// it sits at the same level as the hidden one.
		if (!SimulinkUtils.isUserVisible(block)) {
			return getLevel(block.getParent());
		}
		return 1 + getLevel(block.getParent());
	}
}
