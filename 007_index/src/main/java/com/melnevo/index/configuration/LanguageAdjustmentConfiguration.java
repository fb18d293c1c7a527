/*
 * Exposes per-code-scope options for C-family language support: preprocessor directive text
 * prepended to each main file, system include directories, and Microsoft C++/CLI keyword handling.
 * registerQualityIndicators offers these options on the template only for matching languages, and
 * drops the directive text for a scope that has no C-family language. configureProject then runs
 * the preprocessor over each scope's directive text to log problems, and stores the system include
 * directories as a meta index entry. The static readDefaultMacroDefines can also be called on its
 * own to check a directive text.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.resource.CppSystemIncludeDirectories;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.string.StringUtils;

/** Configuration that exposes options for adjusting language support. */
public class LanguageAdjustmentConfiguration extends AnalysisConfigurationBase {

	/** The name of the predefined preprocessor macros option. */
	public static final String PREDEFINED_PREPROCESSOR_MACROS_OPTION_NAME = "Predefined Preprocessor Macros";

	/** The name of the MS C++/CLI support option. */
	public static final String ENABLE_MS_CPP_CLI_SUPPORT = "Enable Microsoft-C++/Cli support";

	@ConfigExposed(name = PREDEFINED_PREPROCESSOR_MACROS_OPTION_NAME, description = "Preprocessor directives that are inserted at the beginning of each file when that file is the main file (i.e., it is not inserted when the file is included somewhere else). This option is typically used to define macros that would be given to the compiler in a normal build step. This field can contain any C code, but we process only preprocessor directives (#define, #undef, #if, #include, ...). Include directives are resolved relative to each source file.", multilineText = true)
	public CodeScopeAware<String> prependDirectivesTextByCodeScope = CodeScopeAware.defaultCodeScopeWithValue("""
			#define __cplusplus 199711L
			#define __null nullptr
			// Defined in sys/cdefs.h
			#define __dead
			#define __pure
			#define __const
			#define __inline
			#define __unused __attribute__((unused))
			#define	__used __attribute__((used))
			#define	__packed __attribute__((packed))
			#define	__aligned(x) __attribute__((aligned(x)))
			#define assert(x) do { if(!(x)){exit(127);} } while(0)

			// empty definitions of non-standard clang macros that can be added in locations where the c++ language spec does not allow extra identifiers.
			#define __nullable
			#define __nonnull
			#define __null_unspecified
			#define __nullable_result
			#define _Nullable
			#define _Nonnull
			#define _Null_unspecified
			#define _Nullable_result
			#define __null nullptr

			// definitions for Microsoft C++ CLI
			#define afx_msg
			""");

	public static final String SYSTEM_INCLUDE_DIRECTORIES_OPTION_NAME = "System Include Directories";

	@ConfigExposed(name = SYSTEM_INCLUDE_DIRECTORIES_OPTION_NAME, description = "Include directories for system headers, one per line.", multilineText = true)
	public CodeScopeAware<String> systemIncludeDirectoriesByCodeScope = CodeScopeAware.defaultCodeScopeWithValue(CppSystemIncludeDirectories.DEFAULT_DIRECTORIES);

	@ConfigExposed(name = ENABLE_MS_CPP_CLI_SUPPORT, description = "Enable support for Microsoft C++/Cli extension keywords as identifiers in code view")
	public CodeScopeAware<Boolean> msCppCliSupport = CodeScopeAware.defaultCodeScopeWithValue(false);


	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Validation runs first, so a ProjectConfigurationException from a scope that has
		// directive text but no C-family language stops configuration before the meta index entry
		// is added.
		validateCppDefinedDirectives(proxy);

		proxy.addMetaIndexEntry(new CppSystemIncludeDirectories(systemIncludeDirectoriesByCodeScope));
	}

	private void validateCppDefinedDirectives(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		for (CodeScope codeScope : proxy.getCodeScopes()) {

			// Scopes without their own directive value are skipped.
			if (!prependDirectivesTextByCodeScope.contains(codeScope.getName())) {
				continue;
			}

			String prependDirectivesText = prependDirectivesTextByCodeScope.getValue(codeScope.getName());
			if (StringUtils.isEmpty(prependDirectivesText)) {
				return;
			}
			@NonNull
			Set<ELanguage> languagesInCurrentCodeScope = proxy.getConfiguredLanguages().getValue(codeScope.getName());
			if (languagesInCurrentCodeScope.isEmpty()) {
				return;
			}

			ELanguage directivesLanguage = determineLanguageForDefaultDirectives(languagesInCurrentCodeScope,
					proxy.getPublicIds().get(0));
			// The return value is not used; the call is made for the warnings it logs.
			readDefaultMacroDefines(prependDirectivesText, directivesLanguage);
		}
	}

	private static ELanguage determineLanguageForDefaultDirectives(Set<ELanguage> configuredLanguages,
																   PublicProjectId projectId)
			throws ProjectConfigurationException {
		// Order of preference when several C-family languages are configured: OBJECTIVE_CPP, then
		// CPP, then C, then OBJECTIVE_C. For {C, CPP}, the directives are scanned as CPP.
		if (configuredLanguages.contains(ELanguage.OBJECTIVE_CPP)) {
			return ELanguage.OBJECTIVE_CPP;
		} else if (configuredLanguages.contains(ELanguage.CPP)) {
			return ELanguage.CPP;
		} else if (configuredLanguages.contains(ELanguage.C)) {
			return ELanguage.C;
		} else if (configuredLanguages.contains(ELanguage.OBJECTIVE_C)) {
			return ELanguage.OBJECTIVE_C;
		}

		// Reached when the scope has directive text but none of the four languages, for example a
		// scope configured only for Java.
		throw new ProjectConfigurationException(
				"Found default preprocessor directives in AnalysisProfile without CPP or Objective-C language. Project: "
						+ projectId);
	}

	/**
	 * Runs the preprocessor on the given prependDirectives text and logs a warning for each directive (other than
	 * includes) that could not be processed.
	 */
	public static void readDefaultMacroDefines(String prependDirectives, ELanguage directivesLanguage) {
		List<IToken> directiveTokens = ScannerUtils.getTokens(prependDirectives, directivesLanguage,
				"default defines (analysis profile)");
		// Starts from a new ParsedMacroProvider on each call and treats the directive text as a
		// compilation unit named defaultDefines.h.
		List<PreprocessorTokenReplacement> replacementList = new CPreprocessor(new ParsedMacroProvider(), true, true)
				.computeReplacementsForCompilationUnit("defaultDefines.h", directiveTokens);
		for (PreprocessorTokenReplacement replacement : replacementList) {
			// Only replacements carrying an error message are reported, and the token at
			// originalTokensStartIndex decides the kind. A failing include is silent, while any
			// other failing directive logs a warning with its line number within the directive
			// text.
			if (replacement.errorMessage != null
					&& directiveTokens.get(replacement.originalTokensStartIndex)
					.getType() != ETokenType.PREPROCESSOR_INCLUDE) {
				// Includes are not necessarily resolvable under all circumstances. So we ignore those
				LogManager.getLogger().warn("Could not process directive in line " + directiveTokens
						.get(replacement.originalTokensStartIndex).getLineNumber()
						+ " (could be caused by an include that is not resolved at this time): "
						+ replacement.errorMessage);
			}
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Exposes the fields for this template's code scope before the getOptionForField lookups
		// below use that scope.
		autoExpose(template.getCodeScope());
		template.registerConfiguration(this);
		Set<ELanguage> supportedLanguages = Set.of(ELanguage.CPP, ELanguage.C, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);
		// Any one of the four C-family languages is enough; for example, {C, JAVA} gets both
		// options.
		if (languages.stream().anyMatch(supportedLanguages::contains)) {
			template.registerGlobalOptionCodeScopeAware(getOptionForField("prependDirectivesTextByCodeScope", template.getCodeScope()));
			template.registerGlobalOptionCodeScopeAware(getOptionForField("systemIncludeDirectoriesByCodeScope", template.getCodeScope()));
		} else {
			// Without a C-family language, the directive text for this scope is removed.
			prependDirectivesTextByCodeScope.removeValue(template.getCodeScope());
		}

		// Checks only for CPP, so a set with OBJECTIVE_CPP or C but no CPP does not get the
		// C++/CLI option.
		if (languages.contains(ELanguage.CPP)) {
			template.registerGlobalOptionCodeScopeAware(getOptionForField("msCppCliSupport", template.getCodeScope()));
		}
	}
}
