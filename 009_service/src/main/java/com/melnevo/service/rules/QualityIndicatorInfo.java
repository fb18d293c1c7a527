/*
 * Jackson-bound model of a quality indicator, with its name and options held in RulesCategoryBase,
 * referring to the analysis groups it covers by name as plain strings instead of AnalysisGroupInfo
 * objects.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Model for a quality indicator with its options and analysis groups.
 */
@SuppressWarnings("unused")
class QualityIndicatorInfo extends RulesCategoryBase {

	private static final String ANALYSIS_GROUPS_PROPERTY = "analysisGroups";

	/**
	 * This field is package-private and not final, so code in this package can replace the list
	 * after construction.
	 */
	@JsonProperty(ANALYSIS_GROUPS_PROPERTY)
	@NonNull List<String> analysisGroups;

	@JsonCreator
	QualityIndicatorInfo(@JsonProperty(NAME_PROPERTY) @NonNull String name,
						 @JsonProperty(OPTIONS_PROPERTY) @NonNull List<ConfigOptionDescriptorBase> options,
						 @JsonProperty(ANALYSIS_GROUPS_PROPERTY) @NonNull List<String> analysisGroups) {
		super(name, options);
		this.analysisGroups = analysisGroups;
	}

}
