package com.melnevo.index.findings.clangtidy;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.CppTranslationUnitInputs;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/**
 * Holder for various inputs needed for the clang-tidy analysis.
 *
 * @param filesToAnalyze                Files to be analyzed.
 * @param tempDirectory                 Temporary directory for compile command json files and profile files.
 * @param checkSelectorByLanguage       Per code scope and language, the selection of clang-tidy checks to run.
 * @param globalCompilerArgumentsPerCodeScope Per code scope, the global compiler arguments.
 * @param cppInputsByUniformPath        Per uniform path, {@link CppTranslationUnitInputs}.
 */
public record ClangTidyAnalysisInput(List<BasicTokenElementInfo> filesToAnalyze, File tempDirectory,
									 CodeScopeAware<Map<ELanguage, String>> checkSelectorByLanguage,
									 CodeScopeAware<List<String>> globalCompilerArgumentsPerCodeScope,
									 Map<String, CppTranslationUnitInputs> cppInputsByUniformPath) {

}
