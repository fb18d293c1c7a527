package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.service.testgap.prioritization.EPrioritizationMetric;
import com.melnevo.service.testgap.prioritization.MethodPrioritizationInputData;

/**
 * Metric based on the lines of code (LOC) of a method in the reference commit.
 * <p>
 * Raw value is the reference LOC; normalized value is min-max normalized.
 */
public class MethodLengthMetric extends MinMaxNormalizedMetric {

	public MethodLengthMetric(EPrioritizationMetric metric) {
		super(metric);
	}

	/**
	 * Returns the reference LOC as a double so min-max normalization can run over it; a method
	 * without reference data counts as 0 and so pulls the minimum down.
	 */
	@Override
	public double computeRawValue(MethodPrioritizationInputData sharedInput, AssessedMethodData method) {
		// Methods without reference data have LOC 0.
		if (!sharedInput.hasReferenceData()) {
			return 0.0;
		}
		return sharedInput.referenceMethodLoc();
	}
}
