/*
 * Immutable, serializable request body for scheduling an external analysis, holding the selected
 * checks, options, check option values, an optional Java source level and the file infos. Each
 * component's JSON name comes from a constant, and Jackson builds instances through the canonical
 * constructor.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Parameter object for the request scheduling resource of an external analysis.
 */
public record SonarLintIndependentAnalysisRequestParameters(
		@JsonProperty(SELECTED_CHECKS_PARAMETER_NAME) List<String> selectedChecks,
		@JsonProperty(SELECTED_OPTIONS_PARAMETER_NAME) List<String> selectedOptions,
		@JsonProperty(CHECK_OPTIONS_VALUES_PARAMETER_NAME) List<String> checkOptionValues,
		@JsonProperty(JAVA_SOURCE_LEVEL_PARAMETER_NAME) @Nullable String javaSourceLevel,
		@JsonProperty(FILE_INFOS_PARAMETER_NAME) List<SonarLintFileInfo> fileInfos
) implements Serializable {

	/**
	 * These constants fix the JSON keys, so renaming a record component does not change the names
	 * sent to the service.
	 */
	private static final String SELECTED_CHECKS_PARAMETER_NAME = "selectedChecks";
	private static final String SELECTED_OPTIONS_PARAMETER_NAME = "selectedOptions";
	private static final String CHECK_OPTIONS_VALUES_PARAMETER_NAME = "checkOptionValues";
	private static final String JAVA_SOURCE_LEVEL_PARAMETER_NAME = "javaSourceLevel";
	private static final String FILE_INFOS_PARAMETER_NAME = "fileInfos";

	/**
	 * The empty compact constructor performs no checks, so null lists are accepted as they are.
	 */
	@JsonCreator
	public SonarLintIndependentAnalysisRequestParameters {
	}
}
