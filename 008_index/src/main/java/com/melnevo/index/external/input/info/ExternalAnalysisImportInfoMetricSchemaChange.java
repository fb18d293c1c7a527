/*
 * Wraps a list of metric schema change entries as an import info under one fixed uniform path
 * instead of a per-file one. The constructor copies the incoming list. getData returns a read-only
 * view of that copy, and createAnalysisResult hands the stored list to the result. The type
 * reports itself as part of a partial report regardless of its content.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultMetricSchemaChange;
import com.melnevo.index.project.MetricSchemaChangeEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Import info for metric schema changes.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoMetricSchemaChange extends ExternalAnalysisImportInfo<List<MetricSchemaChangeEntry>> {

	private static final long serialVersionUID = 1L;

	private static final String METRIC_CHANGES_PROPERTY = "metricChanges";

	@JsonProperty(METRIC_CHANGES_PROPERTY)
	private final List<MetricSchemaChangeEntry> metricChanges;

	/**
	 * Passed to the base class by every instance whatever the input, so the uniform path never
	 * distinguishes two schema change infos; only the change list does.
	 */
	private static final String METRIC_SCHEMA_CHANGE_UNIFORM_PATH = "metric-schema-change";

	@JsonCreator
	public ExternalAnalysisImportInfoMetricSchemaChange(
			@JsonProperty(METRIC_CHANGES_PROPERTY) List<MetricSchemaChangeEntry> metricChanges) {
		super(METRIC_SCHEMA_CHANGE_UNIFORM_PATH);
		// Copying into a new ArrayList keeps later changes to the caller's list out of this info;
		// a null list throws a NullPointerException here.
		this.metricChanges = new ArrayList<>(metricChanges);
	}

	@Override
	public List<MetricSchemaChangeEntry> getData() {
		// Callers receive the list through CollectionUtils.asUnmodifiable rather than the field
		// itself.
		return CollectionUtils.asUnmodifiable(metricChanges);
	}

	@Override
	public ExternalAnalysisResultMetricSchemaChange createAnalysisResult() {
		// Unlike getData, this passes the stored list itself rather than a wrapped view.
		return new ExternalAnalysisResultMetricSchemaChange(metricChanges);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.METRIC_SCHEMA_CHANGE;
	}

	@Override
	public boolean isPartOfPartialReport() {
		// Fixed to true for this type, whereas the multi-file range coverage info takes the flag
		// from its input.
		return true;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (!(o instanceof ExternalAnalysisImportInfoMetricSchemaChange that)) {
			return false;
		}
		return super.equals(that) && Objects.equals(metricChanges, that.metricChanges);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), metricChanges);
	}

}
