package com.melnevo.index.migration.v123_compile_commands;

import java.io.Serializable;

/**
 * Stored form of a metric schema change entry at storage version 123: a metric added by an external upload.
 */
public class V123MetricSchemaChangeEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** ID of the metric. */
	private String metricId;

	/** Analysis group of the metric. */
	private String analysisGroup;

	/** Definition of the metric. */
	private V123MetricDirectorySchemaEntry metricDefinition;

	@Override
	public String toString() {
		return "MetricSchemaChangeEntry [metricId=" + metricId + ", analysisGroup=" + analysisGroup
				+ ", metricDirectoryEntry=" + metricDefinition + "]";
	}
}
