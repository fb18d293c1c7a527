package com.melnevo.index.external.tests;

import com.melnevo.core.metrics.MetricsIndex;

import org.solmerio.engine.index.shared.tests.TestExecution;

/**
 * A metric to represent the test duration time stored in {@link TestExecution}.
 */
public class TestDurationMetric extends TestExecutionMetricBase<Double> {

	public TestDurationMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	@Override
	public Double compute(TestExecution testExecution) {
		// The duration in seconds is stored as reported, with no rounding or range check.
		return testExecution.getDurationSeconds();
	}

	@Override
	public String getMetricPartition() {
		return "duration";
	}
}
