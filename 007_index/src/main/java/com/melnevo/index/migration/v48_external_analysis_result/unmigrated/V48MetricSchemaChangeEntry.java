package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/**
 * Metric schema change entry.
 */
public class V48MetricSchemaChangeEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** ID of the metric. */
	private String metricId;

	/** Group of the metric. */
	private String analysisGroup;

	/** Definition of the metric. */
	private V48MetricDirectorySchemaEntry metricDefinition;

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The metric definition is printed through its own toString(), which gives name and value
		// type.
		return "MetricSchemaChangeEntry [metricId=" + metricId + ", analysisGroup=" + analysisGroup
				+ ", metricDirectoryEntry=" + metricDefinition + "]";
	}

}
