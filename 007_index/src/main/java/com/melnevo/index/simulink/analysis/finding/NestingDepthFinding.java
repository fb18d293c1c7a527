/*
 * Reports a model whose subsystem nesting depth, computed by NestingDepthMetric, reaches the
 * yellow or red threshold. When the model's depth violates, one finding is built. It carries the
 * threshold properties, a property naming the model's deepest nested path, and entries for up to
 * five of the deepest subsystems that themselves violate. Each of those subsystems is also added
 * as a secondary location. Unlike the count findings, the comparison here is inclusive.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.NestingDepthMetric;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Marks model with deep subsystem nesting.
 */
@SimulinkFindingAnalysis(name = "Deep Nesting", description = "Marks model with deep subsystem nesting." +
		" <br><br> A violating subsystem nesting path for the model can be found in the finding properties." +
		" <br> Up to 5 entries for subsystems with violating nesting depth can also be found in the finding properties.", group = "Model Nesting Depth", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class NestingDepthFinding extends ThresholdFindingAnalysisBase {

	private static final String FINDING_MESSAGE = "Model violates subsystem nesting depth threshold: %d";
	private static final String DEEP_SUBSYSTEM_PROPERTY_NAME = "\"%s\" violates subsystem depth threshold.";
	private static final String DEEP_SUBSYSTEM_PROPERTY_INFO = "Subsystem Level: %d | Subsystem Depth: %d | Violating path: %s";
	/**
	 * Orders subsystems by their own depth, ascending. The table code reverses the result to get
	 * the deepest first.
	 */
	private static final Comparator<SimulinkBlock> BY_DEPTH_COMPARATOR = Comparator
			.comparingInt(NestingDepthMetric::calculateSubsystemDepth);

	@Override
	protected void analyzeModel(SimulinkModel model) {
		int depth = NestingDepthMetric.calculateSubsystemDepth(model);
		subsystemDepthViolation(depth)
				.ifPresent(assessment -> createAndReportNestingDepthFinding(model, assessment, depth));
	}

	private void createAndReportNestingDepthFinding(SimulinkBlock model, ETrafficLightColor assessment, int depth) {
		IndexFinding finding = createFindingForBlock(model, String.format(FINDING_MESSAGE, depth), assessment);
		setFindingProperties(finding, (double) depth);

		finding.addProperties(createNestingViolationProperty(model, depth));
		addSubsystemTableToFindingProperties(model, finding);

		reportFinding(finding);
	}

	private Optional<ETrafficLightColor> subsystemDepthViolation(int depth) {
		NumericThresholds thresholds = getThresholds();
		// Inclusive comparison, red first: with yellow 4 and red 6, depths 4 and 5 give yellow, 6
		// and above give red, and 3 gives nothing.
		if (depth >= thresholds.getRedThreshold()) {
			return Optional.of(ETrafficLightColor.RED);
		} else if (depth >= thresholds.getYellowThreshold()) {
			return Optional.of(ETrafficLightColor.YELLOW);
		}
		return Optional.empty();
	}

	private void addSubsystemTableToFindingProperties(SimulinkBlock model, IndexFinding finding) {
		ArrayList<SimulinkBlock> subsystems = new ArrayList<>(SimulinkUtils
				.listBlocksOfTypesDepthFirst(model, Collections.singleton("SubSystem"), false, false));

		// Sorting ascending and then reversing puts the deepest subsystems first. Subsystems of
		// equal depth end up in reverse depth-first order.
		subsystems.sort(BY_DEPTH_COMPARATOR);
		Collections.reverse(subsystems);

		// Keeps only the five deepest before any violation test. Shallower subsystems are dropped
		// even if they violate too.
		if (subsystems.size() > 5) {
			subsystems.subList(5, subsystems.size()).clear();
		}
		for (SimulinkBlock subsystem : subsystems) {
			int childDepth = NestingDepthMetric.calculateSubsystemDepth(subsystem);
			// Each kept subsystem is graded again against the same thresholds. Those below yellow
			// get no entry, so the table can hold fewer than five.
			subsystemDepthViolation(childDepth).ifPresent(assessment -> {
				finding.addProperties(createNestingViolationProperty(subsystem, childDepth));
				addSecondaryLocationForBlock(finding, subsystem);
			});
		}
	}

	private static Map<String, Object> createNestingViolationProperty(SimulinkBlock block, int depth) {
		String propertyName = String.format(DEEP_SUBSYSTEM_PROPERTY_NAME, block.buildQualifiedName());
		// Falls back to the block itself when the metric finds no deeper subsystem, so the block's
		// own name serves as the path.
		SimulinkBlock deepestSubsystem = NestingDepthMetric.getDeepestSubsystem(block).orElse(block);
		String deepestNestedChildPath = String.format(DEEP_SUBSYSTEM_PROPERTY_INFO, NestingDepthMetric.getLevel(block),
				depth, deepestSubsystem.buildQualifiedName());

		// A one-entry map whose key embeds the block's qualified name in quotes.
		return Map.of(propertyName, deepestNestedChildPath);
	}
}
