package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.prioritization.EPrioritizationMetric;
import com.melnevo.service.testgap.prioritization.MethodPrioritizationInputData;

/**
 * Measures the difference in cyclomatic complexity between the current and reference method version.
 * <p>
 * Very high differences indicate significant changes within the tested change,
 * <p>
 * Returns 0 when no reference data is available (e.g. new methods).
 */
public class ComplexityChangeMetric extends DiffLinearNormalizedMetric {

	public ComplexityChangeMetric(EPrioritizationMetric metricIdentifier) {
		super(metricIdentifier);
	}

	@Override
	public double computeRawValue(MethodPrioritizationInputData sharedInput, AssessedTgaData.AssessedMethodData method) {
		if (!sharedInput.hasReferenceData()) {
			return 0;
		}
		// The result is signed: a drop in complexity gives a negative value, which
		// DiffLinearNormalizedMetric keeps.
		return sharedInput.currentCyclomaticComplexity() - sharedInput.referenceCyclomaticComplexity();
	}
}
