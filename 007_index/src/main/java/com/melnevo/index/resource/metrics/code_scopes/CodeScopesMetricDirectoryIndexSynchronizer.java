/*
 * Feeds the metric-directory base computation with the code-scopes metrics index and its key
 * delta. Both are bound to one shared index name, and the index is read-only.
 */
package com.melnevo.index.resource.metrics.code_scopes;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexSynchronizerBase;

/**
 * Incrementally computes the {@link MetricDirectoryIndex} for all code-scope metrics.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CodeScopesMetricDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizerBase {

    /**
     * Shared by both fields here and by CodeScopesMetricsIndexSynchronizer, which writes this
     * index, so the reader and the writer always address the same index.
     */
    public static final String CODE_SCOPES_METRICS_INDEX_NAME = "code-scopes-metrics";

    /**
     * The code-scopes metrics index.
     */
    @IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = CODE_SCOPES_METRICS_INDEX_NAME)
    private MetricsIndex metricsIndex;

    /**
     * The delta for {@link #metricsIndex}.
     */
    @DeltaSource.Named(index = MetricsIndex.class, name = CODE_SCOPES_METRICS_INDEX_NAME)
    private KeyDelta metricsDelta;

    @Override
    protected MetricsIndex getMetricsIndex() {
        return metricsIndex;
    }

    @Override
    protected KeyDelta getMetricsDelta() {
        return metricsDelta;
    }
}
