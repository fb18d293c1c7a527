package com.melnevo.core.analysis;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Defines constants used by the index-based analysis.
 */
public class IndexBasedAnalysisConstants {

	/**
	 * Languages that are supported for index-based analysis. These are a subset of {@link ELanguage}.
	 */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP, ELanguage.ADA, ELanguage.COBOL,
			ELanguage.CPP, ELanguage.C, ELanguage.CS, ELanguage.DART, ELanguage.DELPHI, ELanguage.ESQL,
			ELanguage.FORTRAN, ELanguage.GO, ELanguage.GOSU, ELanguage.GROOVY, ELanguage.HANA_VIEW, ELanguage.IEC61131,
			ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.KOTLIN, ELanguage.KUBERNETES, ELanguage.LINE,
			ELanguage.MATLAB, ELanguage.NL_ISSUES, ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS,
			ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.OPEN_CL, ELanguage.OSCRIPT, ELanguage.PHP,
			ELanguage.PLSQL, ELanguage.POWERSHELL, ELanguage.PYTHON, ELanguage.RUST, ELanguage.SIMULINK,
			ELanguage.SQLSCRIPT, ELanguage.SWIFT, ELanguage.TSQL, ELanguage.VB, ELanguage.XML, ELanguage.XTEND);

	/**
	 * Languages that are not actual programming languages, but may be included in multi-language analyses.
	 */
	private static final Set<ELanguage> NON_CODE_LANGUAGES = EnumSet.of(ELanguage.NL_ISSUES, ELanguage.NL_REQUIREMENTS,
			ELanguage.NL_TESTS, ELanguage.SIMULINK);

	/**
	 * Gets the list of languages that should be shown in the UI
	 */
	public static Set<ELanguage> getLanguagesToShow() {
		// Unless the toggle is on, hidden languages are filtered out, and a new set is built on
		// each call.
		if (!EFeatureToggle.SHOW_HIDDEN_LANGUAGES.isEnabled()) {
			return SUPPORTED_LANGUAGES.stream().filter(language -> !ELanguage.HIDDEN_LANGUAGES.contains(language))
					.collect(Collectors.toSet());
		} else {
			// Returns the shared constant set itself, so callers must not modify it.
			return SUPPORTED_LANGUAGES;
		}
	}

	/**
	 * Checks whether the given list of languages contains any code languages (excluding non-code languages).
	 */
	public static boolean containsCodeLanguage(Collection<ELanguage> languages) {
		// An empty collection holds no code language, so it gives false.
		for (ELanguage language : languages) {
			if (!NON_CODE_LANGUAGES.contains(language)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks whether the given list of languages contains any languages for which findings density can be
	 * calculated.
	 */
	public static boolean containsFindingsDensityLanguage(Collection<ELanguage> languages) {
		// Simulink counts as non-code above but still supports findings density, so it is added
		// back explicitly here.
		return containsCodeLanguage(languages) || languages.contains(ELanguage.SIMULINK);
	}
}
