/*
 * Marks each test execution with 1 when its result is SKIPPED or IGNORED and with 0 otherwise,
 * stored under the "skipped" partition.
 */
package com.melnevo.index.external.tests;

import com.melnevo.core.metrics.MetricsIndex;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;

/** A metric to represent the test skipping stored in {@link TestExecution}. */
public class TestSkippedMetric extends TestExecutionMetricBase<Integer> {

	public TestSkippedMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	@Override
	public Integer compute(TestExecution testExecution) {
		// Ignored tests count as skipped, so either category yields 1, while e.g. a PASSED result
		// yields 0.
		return hasTestResultCategory(testExecution.getResult(), ETestExecutionResult.SKIPPED, ETestExecutionResult.IGNORED);
	}

	@Override
	public String getMetricPartition() {
		return "skipped";
	}
}
