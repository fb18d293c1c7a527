/*
 * Computes per-test metrics from test executions and writes each metric's values into its own
 * partition of a metrics index. A separate count partition is fed from a plain list of tests. For
 * a whole batch, values are first cached inside each metric object and then written partition by
 * partition. The partition list built from all metrics drives deletion, so removing keys clears
 * them from every partition at once.
 */
package com.melnevo.index.external.tests;

import com.melnevo.core.metrics.MetricsIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Manages the computation and storage of external test metrics. */
public class TestMetricsManager {

	private final MetricsIndex testMetricsIndex;
	private final List<ITestExecutionMetric> testExecutionMetrics;
	/**
	 * The count metric is kept apart from the execution metrics because it takes only a test name,
	 * not an execution.
	 */
	private final TestCountMetric testCountMetric = new TestCountMetric();

	public TestMetricsManager(MetricsIndex testMetricsIndex) {
		this.testMetricsIndex = testMetricsIndex;
		testExecutionMetrics = new ArrayList<ITestExecutionMetric>();
		// Six metrics are added in this order, and getPartitions follows it: failed, successful,
		// skipped, result, duration, inconclusive, then count.
		testExecutionMetrics.add(new TestFailureMetric(testMetricsIndex));
		testExecutionMetrics.add(new TestSuccessMetric(testMetricsIndex));
		testExecutionMetrics.add(new TestSkippedMetric(testMetricsIndex));
		testExecutionMetrics.add(new TestResultAssessmentMetric(testMetricsIndex));
		testExecutionMetrics.add(new TestDurationMetric(testMetricsIndex));
		testExecutionMetrics.add(new TestInconclusiveMetric(testMetricsIndex));
	}

	public void calculateAndStoreTestExecutionMetrics(CommitDescriptor commit,
			PairList<String, TestExecution> testExecutionsAndMetricPath) throws StorageException {
		for (Pair<String, TestExecution> pathAndExecution : testExecutionsAndMetricPath) {
			String testMetricPath = pathAndExecution.getFirst();
			TestExecution testExecution = pathAndExecution.getSecond();

			for (ITestExecutionMetric metricComputation : testExecutionMetrics) {
				metricComputation.computeAndCacheResult(testMetricPath, commit, testExecution);
			}
		}

		// Storing starts only after every execution has been computed, so each partition is
		// written once with all of its values; e.g. two executions give twelve compute calls and
		// then six writes. If a computation throws, this call writes nothing.
		for (ITestExecutionMetric testExecutionMetric : testExecutionMetrics) {
			testMetricsIndex.setMetricValues(testExecutionMetric.getCachedMetricValues(),
					testExecutionMetric.getMetricPartition());
		}
	}

	public void calculateAndStoreTestCountMetric(List<String> tests) throws StorageException {
		for (String test : tests) {
			testCountMetric.computeAndCacheResult(test);
		}
		testMetricsIndex.setMetricValues(testCountMetric.getCachedMetricValues(), testCountMetric.getMetricPartition());
	}


	/** Returns the partitions that correspond to the metrics computations managed by this class. */
	public List<String> getPartitions() {
		List<String> partitions = CollectionUtils
				.map(testExecutionMetrics, ITestExecutionMetric::getMetricPartition);
		partitions.add(testCountMetric.getMetricPartition());
		return partitions;
	}

	/**
	 * Deletes all metrics of the given uniform paths from the
	 * {@link MetricsIndex}.
	 */
	public void deleteMetricsForDeletedKeys(List<String> deletedUniformPaths) throws StorageException {
		// Removes the given keys from all seven partitions.
		testMetricsIndex.removeEntries(deletedUniformPaths, getPartitions());
	}

	public void deleteMetricsForDeletedExecutions(List<String> testExecutions) throws StorageException {
		testMetricsIndex.removeEntries(testExecutions, getPartitions());
	}
}
