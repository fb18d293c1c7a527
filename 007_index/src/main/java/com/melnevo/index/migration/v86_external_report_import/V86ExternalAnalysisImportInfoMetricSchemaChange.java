package com.melnevo.index.migration.v86_external_report_import;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48MetricSchemaChangeEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of {@link V48MetricSchemaChangeEntry}, a full list of all metric schema changes.
 */
public class V86ExternalAnalysisImportInfoMetricSchemaChange
		extends V86ExternalAnalysisImportInfo<List<V48MetricSchemaChangeEntry>> {

	private static final long serialVersionUID = 1L;

	/** The metric schema changes */
	private final List<V48MetricSchemaChangeEntry> metricChanges;

	/** Uniform path for metric schema changes */
	private static final String METRIC_SCHEMA_CHANGE_UNIFORM_PATH = "metric-schema-change";

	public V86ExternalAnalysisImportInfoMetricSchemaChange(List<V48MetricSchemaChangeEntry> metricChanges) {
		// Every instance shares this fixed path, so it does not identify a file.
		super(METRIC_SCHEMA_CHANGE_UNIFORM_PATH);
		// Copied so later changes to the caller's list do not show here.
		this.metricChanges = new ArrayList<>(metricChanges);
	}
}
