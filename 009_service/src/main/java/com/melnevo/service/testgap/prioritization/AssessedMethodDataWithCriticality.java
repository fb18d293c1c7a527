package com.melnevo.service.testgap.prioritization;

import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** A method together with its per-metric values and the weighted criticality score. */
public record AssessedMethodDataWithCriticality(AssessedTgaData.AssessedMethodData methodData,
												Map<EPrioritizationMetric, Double> metricValues,
												double criticalityScore) {

	/**
	 * Map.copyOf returns the same instance only for a map that is already an immutable copy, so
	 * the identity check rejects mutable maps such as an EnumMap passed directly.
	 */
	public AssessedMethodDataWithCriticality {
		CCSMAssert.isTrue(metricValues == Map.copyOf(metricValues),
				"metricValues must be an immutable map (use Map.copyOf or Map.of)");
	}

}
