/*
 * Immutable JSON-bound result bundling an AnalysisProfileDifference with a set of languages and a
 * set of analysis tools, each under its annotated property name.
 */
package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

public record AnalysisProfileHistoryVersionComparison(
		@JsonProperty("profileDifference") AnalysisProfileDifference profileDifference,
		@JsonProperty("commonLanguages") Set<ELanguage> commonLanguages,
		@JsonProperty("commonTools") Set<EAnalysisTool> commonTools) {
}
