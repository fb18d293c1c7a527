/*
 * Marks each test execution with 1 when its result is FAILURE or ERROR and with 0 otherwise,
 * stored under the "failed" partition.
 */
package com.melnevo.index.external.tests;

import com.melnevo.core.metrics.MetricsIndex;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;

/** A metric to represent the test failure stored in {@link TestExecution}. */
public class TestFailureMetric extends TestExecutionMetricBase<Integer> {

	public TestFailureMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	@Override
	public Integer compute(TestExecution testExecution) {
		// Both failures and errors count as failed, so an ERROR result also yields 1.
		return hasTestResultCategory(testExecution.getResult(), ETestExecutionResult.FAILURE, ETestExecutionResult.ERROR);
	}

	@Override
	public String getMetricPartition() {
		return "failed";
	}
}
