package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.prioritization.EPrioritizationMetric;
import com.melnevo.service.testgap.prioritization.MethodPrioritizationInputData;

/**
 * Scores the cyclomatic complexity of the reference version of a method.
 * Higher branch count = more code paths that could be affected by the code change.
 * <p>
 * Methods without reference data (e.g. newly added methods) return 0, since there is no reference version of the
 * code, and therefore no affected code paths.
 */
public class CyclomaticComplexityMetric extends MinMaxNormalizedMetric {

	public CyclomaticComplexityMetric(EPrioritizationMetric metricIdentifier) {
		super(metricIdentifier);
	}

	@Override
	public double computeRawValue(MethodPrioritizationInputData sharedInput, AssessedTgaData.AssessedMethodData method) {
		if (!sharedInput.hasReferenceData()) {
			return 0;
		}
		// This uses the reference complexity, not the current one, so methods that grew from a
		// simple version still score low.
		return sharedInput.referenceCyclomaticComplexity();
	}

}
