/*
 * Lists the metrics used to prioritize methods, each with a display name, a default weight and a
 * factory that builds its IPrioritizationMetric implementation. createAllMetrics is the entry
 * point: it makes one FindingMetricDataProvider and hands it to every factory, returning the
 * instances in declaration order.
 */
package com.melnevo.service.testgap.prioritization;

import com.melnevo.service.testgap.prioritization.metrics.AddedRedFindingsMetric;
import com.melnevo.service.testgap.prioritization.metrics.AddedYellowFindingsMetric;
import com.melnevo.service.testgap.prioritization.metrics.ChangedLinesMetric;
import com.melnevo.service.testgap.prioritization.metrics.ComplexityChangeMetric;
import com.melnevo.service.testgap.prioritization.metrics.CyclomaticComplexityMetric;
import com.melnevo.service.testgap.prioritization.metrics.FindingMetricDataProvider;
import com.melnevo.service.testgap.prioritization.metrics.IPrioritizationMetric;
import com.melnevo.service.testgap.prioritization.metrics.MethodLengthMetric;
import com.melnevo.service.testgap.prioritization.metrics.RedFindingsInChangedCodeMetric;
import com.melnevo.service.testgap.prioritization.metrics.ResolvedRedFindingsMetric;
import com.melnevo.service.testgap.prioritization.metrics.ResolvedYellowFindingsMetric;
import com.melnevo.service.testgap.prioritization.metrics.YellowFindingsInChangedCodeMetric;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

public enum EPrioritizationMetric {
	/**
	 * The first four factories ignore the provider, while the finding-based metrics take it
	 * through their two-argument constructors.
	 */
	LEN("Lines of code", 1, (id, provider) -> new MethodLengthMetric(id)),
	CLI("Changed lines of code", 1, (id, provider) -> new ChangedLinesMetric(id)),
	COM("Cyclomatic complexity", 2, (id, provider) -> new CyclomaticComplexityMetric(id)),
	COC("Change in complexity", 2, (id, provider) -> new ComplexityChangeMetric(id)),
	ANF("Added yellow findings", 2, AddedYellowFindingsMetric::new),
	UNF("Yellow findings in changed code", 1, YellowFindingsInChangedCodeMetric::new),
	/**
	 * Resolved-finding metrics have negative default weights, and red findings weigh twice as much
	 * as yellow in every pair, e.g. added red 4 vs added yellow 2, resolved red -2 vs resolved
	 * yellow -1.
	 */
	RNF("Resolved yellow findings", -1, ResolvedYellowFindingsMetric::new),
	ACF("Added red findings", 4, AddedRedFindingsMetric::new),
	UCF("Red findings in changed code", 2, RedFindingsInChangedCodeMetric::new),
	RCF("Resolved red findings", -2, ResolvedRedFindingsMetric::new);

	private final String displayName;
	private final double defaultWeight;
	/**
	 * The factory receives the constant itself, which the metric keeps as its identifier, plus the
	 * shared finding provider.
	 */
	private final BiFunction<EPrioritizationMetric, FindingMetricDataProvider, IPrioritizationMetric> factory;

	EPrioritizationMetric(String displayName, double defaultWeight,
						  BiFunction<EPrioritizationMetric, FindingMetricDataProvider, IPrioritizationMetric> factory) {
		this.displayName = displayName;
		this.defaultWeight = defaultWeight;
		this.factory = factory;
	}

	public String getDisplayName() {
		return displayName;
	}

	public double getDefaultWeight() {
		return defaultWeight;
	}

	/**
	 * Creates an instance of this metric which is converted from an {@link EPrioritizationMetric} to an {@link IPrioritizationMetric}
	 */
	private IPrioritizationMetric createMetric(FindingMetricDataProvider findingProvider) {
		return factory.apply(this, findingProvider);
	}

	public static List<IPrioritizationMetric> createAllMetrics() {
		// Each call creates a fresh provider, so instances from separate calls share no finding
		// data, while instances from one call do.
		FindingMetricDataProvider findingProvider = new FindingMetricDataProvider();
		return Arrays.stream(values())
				.map(metric -> metric.createMetric(findingProvider))
				.toList();
	}
}
