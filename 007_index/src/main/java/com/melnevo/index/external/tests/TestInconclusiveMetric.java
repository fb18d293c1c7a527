/*
 * Marks each test execution with 1 when its result is INCONCLUSIVE and with 0 for every other
 * result, stored under the "inconclusive" partition.
 */
package com.melnevo.index.external.tests;

import com.melnevo.core.metrics.MetricsIndex;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;

/**
 * A metric to represent the test inconclusive stored in {@link TestExecution}.
 */
public class TestInconclusiveMetric extends TestExecutionMetricBase<Integer> {

	public TestInconclusiveMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	@Override
	public Integer compute(TestExecution testExecution) {
		// The null second category means only INCONCLUSIVE matches; e.g. a SKIPPED result yields
		// 0.
		return hasTestResultCategory(testExecution.getResult(), ETestExecutionResult.INCONCLUSIVE, null);
	}

	@Override
	public String getMetricPartition() {
		return "inconclusive";
	}
}
