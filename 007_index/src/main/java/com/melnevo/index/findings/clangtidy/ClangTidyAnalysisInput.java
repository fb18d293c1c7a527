package com.melnevo.index.findings.clangtidy;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.CppToolAnalysisTokenElementDetails;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/**
 * A record to bundle all the necessary information for a clang-tidy analysis
 * run.
 *
 * @param filesToAnalyze                   files to analyze
 * @param tempDirectory                    directory in which all the temporary files should be created
 * @param checkSelectorByLanguage          code-scope-aware Map of Language to Selected checks
 * @param globalCompilerArgumentsPerCodeScope code-scope-aware list of global compiler arguments (e.g., for preprocessor defines)
 * @param tokenElementDetails              {@link CppToolAnalysisTokenElementDetails}
 */
public record ClangTidyAnalysisInput(List<BasicTokenElementInfo> filesToAnalyze,
									 File tempDirectory, CodeScopeAware<Map<ELanguage, String>> checkSelectorByLanguage,
									 CodeScopeAware<List<String>> globalCompilerArgumentsPerCodeScope,
									 CppToolAnalysisTokenElementDetails tokenElementDetails) {
}
