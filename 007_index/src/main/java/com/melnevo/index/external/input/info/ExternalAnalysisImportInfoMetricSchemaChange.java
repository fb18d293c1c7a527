/*
 * Wraps a list of metric schema change entries as an import info filed under one fixed uniform
 * path, and turns that list into an ExternalAnalysisResultMetricSchemaChange on request. Jackson
 * builds instances from the "metricChanges" property, and the constructor keeps its own copy of
 * the list.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultMetricSchemaChange;
import com.melnevo.index.project.MetricSchemaChangeEntry;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoMetricSchemaChange
        extends ExternalAnalysisImportInfo<List<MetricSchemaChangeEntry>> {

    private static final long serialVersionUID = 1L;
    private static final String METRIC_CHANGES_PROPERTY = "metricChanges";
    @JsonProperty(METRIC_CHANGES_PROPERTY)
    private final List<MetricSchemaChangeEntry> metricChanges;
    /**
     * The constructor passes this path to the superclass, so every instance has the same uniform
     * path; the constructor takes no uniform path argument.
     */
    private static final String METRIC_SCHEMA_CHANGE_UNIFORM_PATH = "metric-schema-change";

    @JsonCreator
    public ExternalAnalysisImportInfoMetricSchemaChange(@JsonProperty(METRIC_CHANGES_PROPERTY) List<MetricSchemaChangeEntry> metricChanges) {
        super(METRIC_SCHEMA_CHANGE_UNIFORM_PATH);
        // Copying into a new ArrayList makes a null list fail here with a NullPointerException.
        this.metricChanges = new ArrayList<>(metricChanges);
    }

    @Override
    public List<MetricSchemaChangeEntry> getData() {
        return CollectionUtils.asUnmodifiable(metricChanges);
    }

    @Override
    public ExternalAnalysisResultMetricSchemaChange createAnalysisResult() {
        return new ExternalAnalysisResultMetricSchemaChange(metricChanges);
    }
}
