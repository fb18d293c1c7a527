package com.melnevo.index.migration.v123_compile_commands;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Result object that contains a list of {@link V123MetricSchemaChangeEntry}.
 *
 */
public class V123ExternalAnalysisResultMetricSchemaChange
        extends V123ExternalAnalysisResult<List<V123MetricSchemaChangeEntry>> {

    private static final long serialVersionUID = 1;

    /**
     * List of {@link V123MetricSchemaChangeEntry} that transform an entry of on metric directory into another metric
     * directory.
     */
    private final List<V123MetricSchemaChangeEntry> metricChanges;

    /**
     * Constructor
     */
    public V123ExternalAnalysisResultMetricSchemaChange(List<V123MetricSchemaChangeEntry> metricChanges) {
        this.metricChanges = new ArrayList<>(metricChanges);
        // Sorting by the entries' string form gives a deterministic order independent of input
        // order.
        this.metricChanges.sort(Comparator.comparing(V123MetricSchemaChangeEntry::toString));
    }

    /** {@inheritDoc} */
    @Override
    public List<V123MetricSchemaChangeEntry> getData() {
        return CollectionUtils.asUnmodifiable(metricChanges);
    }
}
