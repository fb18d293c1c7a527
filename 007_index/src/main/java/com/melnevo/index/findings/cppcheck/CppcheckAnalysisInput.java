/*
 * Record carrying the inputs for a Cppcheck analysis: the files to analyze, a temporary directory,
 * scope-wrapped check mappings, C check regex, extra arguments and compiler arguments, a premium
 * flag and token element details.
 */
package com.melnevo.index.findings.cppcheck;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.CppToolAnalysisTokenElementDetails;

import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/**
 * The record only holds these values and adds no validation.
 */
public record CppcheckAnalysisInput(
		List<BasicTokenElementInfo> filesToAnalyze,
		File tempDirectory,
		CodeScopeAware<Map<String, CheckMapping>> selectedCheckMappings,
		CodeScopeAware<String> enabledChecksForCRegex,
		CodeScopeAware<String> additionalArgsParameter,
		CodeScopeAware<List<String>> globalCompilerArgumentsPerCodeScope,
		boolean cppCheckPremiumEnabled,
		CppToolAnalysisTokenElementDetails tokenElementDetails
) {
}
