/*
 * Holds a list of String-keyed metric values for one source file as a Jackson-serializable import
 * info and turns it into a metrics analysis result. The constructor copies the incoming pairs into
 * a new PairList. getData and createAnalysisResult both use that stored list directly. Equality
 * and hashing combine the base class state with the pairs.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultMetrics;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Import info for a list of metrics for a specific source file.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoMetrics extends ExternalAnalysisImportInfo<PairList<String, Serializable>> {

	private static final long serialVersionUID = 1L;

	private static final String METRICS_PROPERTY = "metrics";

	@JsonProperty(METRICS_PROPERTY)
	private final PairList<String, Serializable> metrics;

	@JsonCreator
	public ExternalAnalysisImportInfoMetrics(
			@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(METRICS_PROPERTY) PairList<String, Serializable> metrics) {
		super(uniformPath);
		// The copy decouples this info from the caller's PairList after construction.
		this.metrics = new PairList<>(metrics);
	}

	@Override
	public PairList<String, Serializable> getData() {
		// Returns the stored list itself, not a copy or read-only view.
		return metrics;
	}

	@Override
	public ExternalAnalysisResultMetrics createAnalysisResult() {
		return new ExternalAnalysisResultMetrics(metrics);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.METRICS;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (!(o instanceof ExternalAnalysisImportInfoMetrics that)) {
			return false;
		}
		// Both the base class state and the pair list must match for two infos to be equal.
		return super.equals(that) && Objects.equals(metrics, that.metrics);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), metrics);
	}
}
