/*
 * Holds one project's metric schema and optional metric directory entry, and turns them into
 * comparison values keyed by metric name. getValues walks the schema by index, skips the names
 * that isIgnored matches, and asks MetricValueUtils for the value at the same index of the entry.
 * Jackson rebuilds instances through the annotated constructor, which uses the same property names
 * as the fields.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.util.MetricValueUtils;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Comparison contribution for metrics. */
@IndexValueClass
public class MetricsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1;

	private static final String SCHEMA_PROPERTY = "schema";
	private static final String ENTRY_PROPERTY = "entry";
	/**
	 * The field and the constructor parameter share these property names, so renaming either one
	 * stops stored JSON from being read back.
	 */
	@JsonProperty(SCHEMA_PROPERTY)
	private final MetricDirectorySchema schema;
	/**
	 * May be null, and it is handed to MetricValueUtils unchanged for every metric.
	 */
	@JsonProperty(ENTRY_PROPERTY)
	private final @Nullable MetricDirectoryEntry entry;

	@JsonCreator
	public MetricsComparisonContribution(@JsonProperty("contributor") String contributor,
			@JsonProperty(PROJECT_PROPERTY) String project, @JsonProperty(SCHEMA_PROPERTY) MetricDirectorySchema schema,
			@JsonProperty(ENTRY_PROPERTY) @Nullable MetricDirectoryEntry entry) {
		super(contributor, project);
		this.schema = schema;
		this.entry = entry;
	}

	@Override
	public Map<String, ? extends IInstanceComparisonValue> getValues() {
		Map<String, IInstanceComparisonValue> result = new HashMap<>();
		// Index i selects both the schema entry and the position looked up in entry, so schema
		// order and entry order must match: schema names at 0 and 1 read entry positions 0 and 1.
		for (int i = 0; i < schema.size(); i++) {
			String metricName = schema.getEntry(i).getName();
			if (!isIgnored(metricName)) {
				// The HashMap keeps no schema order, and if two schema entries share a name, the
				// value from the later index replaces the earlier one.
				result.put(metricName, MetricValueUtils.getComparisonValueForMetric(metricName, entry, i));
			}
		}
		return result;
	}

	/**
	 * Change Count must match exactly, but the other two rules are prefix matches, so any name
	 * that merely begins with Number of Findings or Findings Density is skipped as well.
	 */
	private static boolean isIgnored(String metricName) {
		/*
	   These metrics are excluded from comparison.
	    */
		return metricName.equals("Change Count") || metricName.startsWith("Number of Findings")
				|| metricName.startsWith("Findings Density");
	}

	MetricDirectorySchema getSchema() {
		return schema;
	}

	@Nullable
	MetricDirectoryEntry getEntry() {
		return entry;
	}
}
