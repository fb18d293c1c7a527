package com.melnevo.index.external.tests;

import com.melnevo.core.metrics.MetricsIndex;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;

/**
 * A metric to represent the test success stored in {@link TestExecution}. Note
 * that this is different from the test result assessment metric.
 */
public class TestSuccessMetric extends TestExecutionMetricBase<Integer> {

	public TestSuccessMetric(MetricsIndex testExecutionMetricsIndex) {
		super(testExecutionMetricsIndex);
	}

	@Override
	public Integer compute(TestExecution testExecution) {
		ETestExecutionResult result = testExecution.getResult();
		// Only PASSED gives 1; skipped, inconclusive and failed tests all give 0, so these counts
		// do not simply add up to the total.
		if (result == ETestExecutionResult.PASSED) {
			return 1;
		}
		return 0;
	}

	@Override
	public String getMetricPartition() {
		return "successful";
	}
}
