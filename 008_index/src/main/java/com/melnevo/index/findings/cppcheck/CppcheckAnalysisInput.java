package com.melnevo.index.findings.cppcheck;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.CppTranslationUnitInputs;

import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/** Input record for cppcheck analysis containing all necessary data for processing C/C++ files. */
public record CppcheckAnalysisInput(List<BasicTokenElementInfo> filesToAnalyze,
									File tempDirectory,
									CodeScopeAware<Map<String, CheckMapping>> selectedCheckMappings,
									CodeScopeAware<String> enabledChecksForCRegex,
									CodeScopeAware<String> additionalArgsParameter,
									CodeScopeAware<List<String>> globalCompilerArgumentsPerCodeScope,
									boolean cppCheckPremiumEnabled,
									Map<String, CppTranslationUnitInputs> cppInputsByUniformPath) {
}
