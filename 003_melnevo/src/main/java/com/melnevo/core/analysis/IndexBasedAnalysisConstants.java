package com.melnevo.core.analysis;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Holds the language sets for index-based analysis; only static members are shown.
 */
public class IndexBasedAnalysisConstants {

	/** These languages are supported for index-based analysis. */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP, ELanguage.ADA, ELanguage.COBOL,
			ELanguage.CPP, ELanguage.C, ELanguage.CS, ELanguage.DART, ELanguage.DELPHI, ELanguage.ESQL,
			ELanguage.FORTRAN, ELanguage.GO, ELanguage.GOSU, ELanguage.GROOVY, ELanguage.HANA_VIEW, ELanguage.IEC61131,
			ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.KOTLIN, ELanguage.KUBERNETES, ELanguage.LINE,
			ELanguage.MATLAB, ELanguage.NL_ISSUES, ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS, ELanguage.OBJECTIVE_C,
			ELanguage.OBJECTIVE_CPP, ELanguage.OPEN_CL, ELanguage.OSCRIPT, ELanguage.PHP, ELanguage.PLSQL,
			ELanguage.POWERSHELL, ELanguage.PYTHON, ELanguage.RUST, ELanguage.SIMULINK, ELanguage.SQLSCRIPT,
			ELanguage.SWIFT, ELanguage.TSQL, ELanguage.VB, ELanguage.XML, ELanguage.XTEND, ELanguage.CPP_MS_CLI);

	/**
	 * These languages generate no code file statistics during the index-run.
	 * Thus, they require special handling when work with languages that
	 * generate stats.
	 */
	private static final Set<ELanguage> NON_CODE_LANGUAGES = EnumSet.of(ELanguage.NL_ISSUES, ELanguage.NL_REQUIREMENTS,
			ELanguage.NL_TESTS, ELanguage.SIMULINK);

	/**
	 * Returns all index-based analysis languages that we should provide in the
	 * UI. Hidden languages are excluded unless showing them is enabled.
	 */
	public static Set<ELanguage> getLanguagesToShow() {
		// Returns a new filtered set when hidden languages are off, and the shared constant set
		// otherwise.
		if (!EFeatureToggle.SHOW_HIDDEN_LANGUAGES.isEnabled()) {
			return SUPPORTED_LANGUAGES.stream().filter(language -> !ELanguage.HIDDEN_LANGUAGES.contains(language))
					.collect(Collectors.toSet());
		}
		return SUPPORTED_LANGUAGES;
	}

	/**
	 * Indicates if the set of languages contains languages that generate code
	 * file statistics.
	 */
	public static boolean containsCodeLanguage(Collection<ELanguage> languages) {
		for (ELanguage language : languages) {
			// A single language outside the non-code set is enough; an empty collection yields
			// false.
			if (!NON_CODE_LANGUAGES.contains(language)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Indicates if the set of languages contains languages for which we want to
	 * calculate the density of findings. This consists of statistics-generating
	 * code languages and model-based languages (e.g. Simulink) which do compute
	 * a findings list in their root file.
	 */
	public static boolean containsFindingsDensityLanguage(Collection<ELanguage> languages) {
		// Simulink counts here even though it yields no code statistics, because it has findings
		// in its root file.
		return containsCodeLanguage(languages) || languages.contains(ELanguage.SIMULINK);
	}

}
