/*
 * Declares the SonarLint step's configurable inputs. Each field is bound by @StepParameter to one
 * of the names below, and only the checks parameter is required. Every value is CodeScopeAware and
 * starts from CodeScopeAware.defaultCodeScopeWithValue with an empty list or empty string.
 */
package com.melnevo.index.findings.sonarlint;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.util.ArrayList;
import java.util.List;

/** Parameters for the {@link SonarLintFindingsSynchronizer}. */
public class SonarLintAnalysisStepParameters {
	public static final String CHECKS_PARAMETER = "checks";
	public static final String CHECK_OPTIONS_PARAMETER = "check-options";
	public static final String CHECK_OPTIONS_VALUES_PARAMETER = "check-option-values";
	public static final String JAVA_SOURCE_LEVEL_PARAMETER = "java-source-level";

	@StepParameter(CHECKS_PARAMETER)
	public final CodeScopeAware<List<String>> selectedChecks = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	@StepParameter(value = CHECK_OPTIONS_PARAMETER, optional = true)
	public final CodeScopeAware<List<String>> selectedOptions = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	@StepParameter(value = CHECK_OPTIONS_VALUES_PARAMETER, optional = true)
	public final CodeScopeAware<List<String>> checkOptionValues = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	/**
	 * When the step does not supply this parameter, the default is an empty string rather than
	 * null.
	 */
	@StepParameter(value = JAVA_SOURCE_LEVEL_PARAMETER, optional = true)
	public final CodeScopeAware<String> javaSourceLevel = CodeScopeAware.defaultCodeScopeWithValue("");
}
