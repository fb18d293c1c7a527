package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.Set;

/**
 * Configuration of the open source Cppcheck checks.
 */
public class CppcheckOpenSourceConfiguration extends CppcheckConfigurationBase {

	/**
	 * Relative path to the mappings of open source Cppcheck IDs to long names and their current status.
	 */
	public static final String CPPCHECK_MAPPINGS_TSV = "opensource/check-mappings.tsv";

	/** Relative path to the version file. */
	public static final String VERSION_FILE = "opensource/version.txt";

	/** Default regex for the checks that Cppcheck runs on C code. */
	public static final String DEFAULT_ENABLED_CHECKS_FOR_C_REGEX = ".*";

	/**
	 * Since Cppcheck does not seem to have information about if a rule is for C or C++, we have to hardcode which of
	 * their MISRA C rules are also for C++.
	 */
	private static final Set<String> MISRA_CPP_CHECKS = Set.of("misra-c2012-2.3", "misra-c2012-4.2", "misra-c2012-7.1",
			"misra-c2012-7.2", "misra-c2012-12.3", "misra-c2012-12.4", "misra-c2012-13.5", "misra-c2012-17.2",
			"misra-c2012-19.1");

	/** User Friendly Name */
	public static final String ENABLED_CHECKS_FOR_C_OPTION_NAME = "Cppcheck: Enabled Checks for C";

	/** User Friendly Name */
	public static final String ADDITIONAL_ARGS_OPTION_NAME = "Cppcheck: Additional arguments";

	/**
	 * Filters the regular expressions for cppcheck check names that apply to C code
	 */
	@ConfigExposed(
			name = ENABLED_CHECKS_FOR_C_OPTION_NAME,
			description = "Regex filter for cppcheck check names that can be run on C code (all checks are "
					+ "executed for C++ code). Checks are executed if the corresponding rule is selected in the analysis profile.",
			visibility = ConfigExposed.EConfigVisibility.EXPERT
	)
	public CodeScopeAware<String> enabledChecksForCRegex = CodeScopeAware.defaultCodeScopeWithValue(DEFAULT_ENABLED_CHECKS_FOR_C_REGEX);

	/**
	 * Additional parameters appended to the cppcheck call.
	 */
	@ConfigExposed(
			name = ADDITIONAL_ARGS_OPTION_NAME,
			description = "Provide additional (supported) arguments to Cppcheck. Examples are `--std` or `--library`",
			visibility = ConfigExposed.EConfigVisibility.EXPERT
	)
	public CodeScopeAware<String> additionalArgs = CodeScopeAware.defaultCodeScopeWithValue("");

	/** Constructor. */
	public CppcheckOpenSourceConfiguration() {
		// Open source variant; isPremiumCppcheck is therefore false and the open source version
		// check applies.
		super(EAnalysisTool.CPPCHECK_INTERNAL);
		declareCodeScopeAware();
	}

	@Override
	protected String getCppCheckMappingsFile() {
		return CPPCHECK_MAPPINGS_TSV;
	}

	@Override
	protected EAnalysisTool getAnalysisTool() {
		return EAnalysisTool.CPPCHECK_INTERNAL;
	}

	@Override
	protected CodeScopeAware<String> getEnabledChecksForCRegex() {
		return enabledChecksForCRegex;
	}

	@Override
	protected CodeScopeAware<String> getAdditionalArgs() {
		return additionalArgs;
	}

	@Override
	protected Set<ELanguage> getSupportedLanguageForCheck(String checkId) {
		// Listed MISRA C rules are checked first because they also apply to C++ despite their
		// prefix.
		if (MISRA_CPP_CHECKS.contains(checkId)) {
			return LanguageGroups.C_CPP_AND_MS_CLI;
		}
		// Every other misra-c2012 rule is restricted to C; e.g. "misra-c2012-2.3" stays C/C++,
		// "misra-c2012-2.4" becomes C only.
		if (checkId.startsWith("misra-c2012")) {
			return Set.of(ELanguage.C);
		}

		// Non-MISRA checks apply to C, C++ and MS CLI.
		return LanguageGroups.C_CPP_AND_MS_CLI;
	}

	@Override
	protected String getDescriptionPath() {
		return "cppcheck/opensource";
	}
}
