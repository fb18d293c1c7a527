package com.melnevo.index.resource.metrics.architecture;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexSynchronizerBase;

/**
 * Synchronizes the metric directory index for the architecture metrics index
 * based on the index.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class ArchitectureMetricDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizerBase {

	/** Name of the architecture metrics index used in the analysis step. **/
	public static final String ARCHITECTURE_METRICS_INDEX_NAME = "architecture-metrics";

	/** Current architecture metrics used to synchronize the metric directory. **/
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = ARCHITECTURE_METRICS_INDEX_NAME)
	private MetricsIndex metricsIndex;

	/** Delta for the architecture metrics. **/
	@DeltaSource(value = MetricsIndex.class, indexName = ARCHITECTURE_METRICS_INDEX_NAME)
	private KeyDelta metricsDelta;

	// Both fields read the same architecture metrics index name, so the base class synchronizes
	// the directory from architecture metrics rather than the ordinary metrics index.
	@Override
	protected MetricsIndex getMetricsIndex() {
		return metricsIndex;
	}

	// Because MERGE_INPUT_DELTAS is set, this delta may cover several merged input changes, not
	// only the latest.
	@Override
	protected KeyDelta getMetricsDelta() {
		return metricsDelta;
	}
}
