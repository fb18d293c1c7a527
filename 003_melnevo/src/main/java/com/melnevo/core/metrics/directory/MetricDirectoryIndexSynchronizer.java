package com.melnevo.core.metrics.directory;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.metrics.MetricsIndex;

/**
 * Block that allows analyses (especially per-file metrics) to update {@link MetricDirectoryIndex}, without having to
 * deal with the complexity of actual INDEX-synchronization.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class MetricDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizerBase {

	/** The metric index directory that will be synchronized. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "metrics")
	private MetricsIndex metricsIndex;

	/**
	 * Delta of changed keys in the same "metrics" index that is read above, handed to the base
	 * class.
	 */
	@DeltaSource.Named(index = MetricsIndex.class, name = "metrics")
	private KeyDelta metricsDelta;

	@Override
	protected MetricsIndex getMetricsIndex() {
		// The index is opened read-only here; writes go through the base class.
		return metricsIndex;
	}

	@Override
	protected KeyDelta getMetricsDelta() {
		return metricsDelta;
	}
}
