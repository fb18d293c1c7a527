package com.melnevo.index.resource;

import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;

/**
 * Indexes representing everything necessary to handle the process artifact domain (especially metrics and tests).
 */
public class ProcessArtifactIndexes {

	/** Name of {@link TokenElementIndex} storing the metadata of non-textual process artifacts. */
	public static final String PROCESS_ARTIFACT_INDEX_NAME = "process-artifacts";

	/**
	 * Type constants are paired with the name constants above them, so each index name is used
	 * with a fixed class.
	 */
	public static final Class<TokenElementIndex> PROCESS_ARTIFACT_INDEX_TYPE = TokenElementIndex.class;

	/** Name of {@link ContainerIndex} containing the {@link TokenElementIndex} with process artifact metadata. */
	public static final String PROCESS_ARTIFACT_DIRECTORY_INDEX_NAME = "process-dir";

	public static final Class<ContainerIndex> PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE = ContainerIndex.class;


	/** Name of {@link MetricsIndex} storing metric values for all test result partitions. */
	public static final String PROCESS_METRICS_INDEX_NAME = "process-metrics";

	/**
	 * Partitions below are metric partitions within these indexes, not index names.
	 */
	public static final Class<MetricsIndex> PROCESS_METRICS_INDEX_TYPE = MetricsIndex.class;

	/** Name of {@link MetricSchemaIndex} defining the metrics for the test results partitions. */
	public static final String PROCESS_METRIC_SCHEMA_INDEX_NAME = "process-metric-schema";

	public static final Class<MetricSchemaIndex> PROCESS_METRIC_SCHEMA_INDEX_TYPE = MetricSchemaIndex.class;

	/**
	 * Name of {@link MetricDirectoryIndex} containing the {@link MetricSchemaIndex metrics schema} and its
	 * metric values.
	 */
	public static final String PROCESS_METRICS_DIRECTORY_INDEX_NAME = "process-metrics-dir";

	public static final Class<MetricDirectoryIndex> PROCESS_METRICS_DIRECTORY_INDEX_TYPE = MetricDirectoryIndex.class;

	/** Name of {@link MetricTrendIndex} storing trend metrics related to the test runs. */
	public static final String PROCESS_METRICS_TREND_INDEX_NAME = "process-metric-trend";

	public static final Class<MetricTrendIndex> PROCESS_METRICS_TREND_INDEX_TYPE = MetricTrendIndex.class;

	/**
	 * Name of metrics partition storing count metrics that are related to the most recent partition.
	 */
	public static final String COUNT_METRIC_PARTITION = "count";

	/**
	 * Name of metrics partition storing execution time metrics that are related to the most recent partition.
	 */
	public static final String EXECUTION_TIME_METRIC_PARTITION = "time";

	/**
	 * Name of the metrics partition for the quality assessment.
	 */
	public static final String ASSESSMENT_METRIC_PARTITION = "assessment";

}
