/*
 * Holds pairs of string keys and serializable values under a caller-chosen uniform path, and turns
 * them into an ExternalAnalysisResultMetrics on request.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultMetrics;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoMetrics extends ExternalAnalysisImportInfo<PairList<String, Serializable>> {

	private static final long serialVersionUID = 1L;

	private static final String METRICS_PROPERTY = "metrics";

	@JsonProperty(METRICS_PROPERTY)
	private final PairList<String, Serializable> metrics;

	@JsonCreator
	public ExternalAnalysisImportInfoMetrics(@JsonProperty("uniformPath") String uniformPath,
			                                 @JsonProperty(METRICS_PROPERTY) PairList<String, Serializable> metrics) {
        super(uniformPath);
		// The field gets a new PairList built from the argument rather than the argument itself;
		// getData and createAnalysisResult both hand out this field directly.
		this.metrics = new PairList<>(metrics);
	}

	@Override
	public PairList<String, Serializable> getData() {
		return metrics;
	}

	@Override
	public ExternalAnalysisResultMetrics createAnalysisResult() {
		return new ExternalAnalysisResultMetrics(metrics);
	}
}
