package com.melnevo.index.tests;

import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.TokenElementIndex;

/**
 * Types, names and metric partitions of the test execution indexes.
 */
public class TestExecutionIndexes {

	/** Metric partition for the test execution counts per test. */
	public final static String COUNT_METRIC_PARTITION = "count";

	/** Metric partition for the failed test execution counts per test. */
	public final static String FAILED_METRIC_PARTITION = "failed";

	/** Metric partition for the skipped test execution counts per test. */
	public final static String SKIPPED_METRIC_PARTITION = "skipped";

	/** Metric partition for the successful test execution counts per test. */
	public final static String SUCCESSFUL_METRIC_PARTITION = "successful";

	/** Metric partition for the inconclusive test execution counts per test. */
	public final static String INCONCLUSIVE_METRIC_PARTITION = "inconclusive";

	/** Metric partition for the test execution durations per test. */
	public final static String DURATION_METRIC_PARTITION = "duration";

	/**
	 * Index/metric path segment storing the test execution result per test. This is used to distinct at which point in
	 * metric paths the uniform path ends and the metric path begins.
	 */
	public final static String RESULT_METRIC_PARTITION = "result";

	/** Index for test-execution content. */
	public final static Class<TokenElementIndex> TEST_EXECUTION_CONTENT_INDEX_TYPE = TokenElementIndex.class;

	/** Index for test-execution content. */
	public final static String TEST_EXECUTION_CONTENT_INDEX_NAME = "test-executions-content";

	/** Index for test executions directory. */
	public final static Class<ContainerIndex> TEST_EXECUTION_DIRECTORY_INDEX_TYPE = ContainerIndex.class;

	/** Index for test executions directory. */
	public final static String TEST_EXECUTION_DIRECTORY_INDEX_NAME = "test-execution-dir";

	/** Index of the metric tree of test executions. */
	public final static Class<MetricsIndex> TEST_EXECUTION_METRICS_INDEX_TYPE = MetricsIndex.class;

	/** Index of the metric tree of test executions. */
	public final static String TEST_EXECUTION_METRICS_INDEX_NAME = "test-execution-metrics";

	/** Index for the test-execution-metric schemas. */
	public final static Class<MetricSchemaIndex> TEST_EXECUTION_METRIC_SCHEMA_INDEX_TYPE = MetricSchemaIndex.class;

	/** Index for the test-execution-metric schemas. */
	public final static String TEST_EXECUTION_METRIC_SCHEMA_INDEX_NAME = MetricSchemaIndex.EMetricSchemaType.TEST_EXECUTION
			.getIndexName();

	/** Index for the metric-directory of test executions. */
	public final static Class<MetricDirectoryIndex> TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE = MetricDirectoryIndex.class;

	/** Index for the metric-directory of test executions. */
	public final static String TEST_EXECUTION_METRICS_DIRECTORY_INDEX_NAME = "test-execution-metrics-dir";

	/** Index of the metric trend-lines of test executions. */
	public final static Class<MetricTrendIndex> TEST_EXECUTION_METRICS_TREND_INDEX_TYPE = MetricTrendIndex.class;

	/** Index of the metric trend-lines of test executions. */
	public final static String TEST_EXECUTION_METRICS_TREND_INDEX_NAME = "test-execution-metric-trend";

}
