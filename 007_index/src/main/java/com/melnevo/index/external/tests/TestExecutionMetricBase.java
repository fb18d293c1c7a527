/*
 * Caches one metric value per test by delegating to the subclass's compute, and hands out copies
 * of that cache for storage. Subclasses supply compute and the partition name. The result type T
 * must be Serializable so it fits the shared value list.
 */
package com.melnevo.index.external.tests;

import com.melnevo.core.metrics.MetricsIndex;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Abstract base class for external test execution metric implementations.
 */
public abstract class TestExecutionMetricBase<T extends Serializable> implements ITestExecutionMetric {

	/** The index used to store metric values. */
	protected final MetricsIndex testExecutionMetricsIndex;

	/** Metric values calculated so far. */
	private final PairList<String, Serializable> metricValues;

	public TestExecutionMetricBase(MetricsIndex testExecutionMetricsIndex) {
		this.testExecutionMetricsIndex = testExecutionMetricsIndex;
		metricValues = new PairList<>();
	}

	/** Returns 1 if the result is one of the given result categories, 0 otherwise. */
	protected static Integer hasTestResultCategory(ETestExecutionResult result, ETestExecutionResult firstResultCategory,
			@Nullable ETestExecutionResult secondResultCategory) {
		// Enum constants are compared by identity, and passing null as the second category leaves
		// only the first one to match; e.g. with categories FAILURE and ERROR, a FAILURE result
		// gives 1 and a PASSED result gives 0.
		if (result == firstResultCategory || result == secondResultCategory) {
			return 1;
		}
		return 0;
	}

	@Override
	public void computeAndCacheResult(String testDescription, CommitDescriptor commit,
			TestExecution testExecution) throws StorageException {
		// Values are appended in call order, one pair per call, keyed by the test description.
		metricValues.add(
				testDescription,
				compute(testExecution));
	}

	protected abstract T compute(TestExecution testExecution) throws StorageException;

	@Override
	public PairList<String, Serializable> getCachedMetricValues() {
		return new PairList<>(metricValues);
	}
}
