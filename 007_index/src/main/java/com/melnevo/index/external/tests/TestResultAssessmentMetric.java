/*
 * Stores, under the "result" partition, the assessment that each test execution creates for
 * itself, rather than the 0 or 1 flag used by the result-category metrics.
 */
package com.melnevo.index.external.tests;

import com.melnevo.core.metrics.MetricsIndex;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.assessment.Assessment;

/**
 * A metric to represent the test assessment stored in {@link TestExecution}.
 */
public class TestResultAssessmentMetric extends TestExecutionMetricBase<Assessment> {

	public TestResultAssessmentMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	@Override
	public Assessment compute(TestExecution testExecution) {
		return testExecution.createAssessment();
	}

	@Override
	public String getMetricPartition() {
		return "result";
	}
}
