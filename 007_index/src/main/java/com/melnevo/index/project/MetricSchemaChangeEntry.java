/*
 * Carries one metric description as stored in the index: its id, the analysis group it belongs to
 * and its definition. Jackson reads and writes it through the shared property-name constants, and
 * Java serialization applies as well. Equality and hashing look at the metric id alone.
 * validateIdentifiers gathers the identifier checks for id, definition name and group into one
 * message.
 */
package com.melnevo.index.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.utils.ServiceUtils;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.io.Serializable;
import java.util.Optional;
import java.util.StringJoiner;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class MetricSchemaChangeEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each name is used both on the field and on the matching creator parameter, so written and
	 * read JSON use the same keys.
	 */
	private static final String METRIC_ID_PROPERTY = "metricId";
	private static final String ANALYSIS_GROUP_PROPERTY = "analysisGroup";
	private static final String METRIC_DEFINITION_PROPERTY = "metricDefinition";

	@JsonProperty(METRIC_ID_PROPERTY)
	private final String metricId;
	@JsonProperty(ANALYSIS_GROUP_PROPERTY)
	private final String analysisGroup;
	@JsonProperty(METRIC_DEFINITION_PROPERTY)
	private final MetricDirectorySchemaEntry metricDefinition;

	/**
	 * Creates a metric schema change entry for the index.
	 */
	@JsonCreator
	public MetricSchemaChangeEntry(
			@JsonProperty(METRIC_ID_PROPERTY) String metricId,
			@JsonProperty(ANALYSIS_GROUP_PROPERTY) String analysisGroup,
			@JsonProperty(METRIC_DEFINITION_PROPERTY) MetricDirectorySchemaEntry metricDefinition
	) {
		this.metricId = metricId;
		this.analysisGroup = analysisGroup;
		this.metricDefinition = metricDefinition;
	}

	@Override
	public String toString() {
		// The definition is printed under the label metricDirectoryEntry, matching its getter
		// rather than its JSON key.
		return "MetricSchemaChangeEntry [metricId=" + metricId + ", analysisGroup=" + analysisGroup + ", " +
				"metricDirectoryEntry=" + metricDefinition + "]";
	}

	/**
	 * Returns the metric id.
	 */
	public String getMetricId() {
		return metricId;
	}

	/**
	 * Returns the analysis group name.
	 */
	public String getAnalysisGroup() {
		return analysisGroup;
	}

	/**
	 * Returns the metric directory entry.
	 */
	public MetricDirectorySchemaEntry getMetricDirectoryEntry() {
		return metricDefinition;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, which also uses only metricId; metricId must be non-null here
		// and in equals, or a NullPointerException follows.
		return metricId.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MetricSchemaChangeEntry)) {
			return false;
		}
		// Entries with the same id but different groups or definitions count as equal, so a set
		// keeps just one of them.
		return this.metricId.equals(((MetricSchemaChangeEntry) other).metricId);
	}

	/**
	 * Runs the id, definition-name and group checks in that order and joins any messages with ", "
	 * plus a final period. For example, an invalid id and group give "<id message>, <group
	 * message>.", and no messages give an empty Optional. The definition must be non-null, because
	 * its name is read.
	 */
	public Optional<String> validateIdentifiers() {
		StringJoiner errorMessageJoiner = new StringJoiner(", ");
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getMetricId(), "Metric id")
				.ifPresent(errorMessageJoiner::add);
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getMetricDirectoryEntry().getName(), "Metric name")
				.ifPresent(errorMessageJoiner::add);
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getAnalysisGroup(), "Analysis group name")
				.ifPresent(errorMessageJoiner::add);
		if (errorMessageJoiner.length() > 0) {
			return Optional.of(errorMessageJoiner.toString() + ".");
		}
		return Optional.empty();
	}

}
