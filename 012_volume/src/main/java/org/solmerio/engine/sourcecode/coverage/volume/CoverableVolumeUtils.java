package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * This class collects handling for specific languages and how they define
 * coverable volumes.
 */
public class CoverableVolumeUtils {

	/**
	 * Whether the coverable volume filter is used for the given C/C++ file, which
	 * depends on a feature toggle.
	 */
	public static boolean useCoverableVolumeFilterForCpp(String uniformPath) {
		// Only C and C++ paths qualify; other C-derived languages are not filtered even with the
		// toggle on.
		return EFeatureToggle.BMW_COVERABLE_VOLUME_FILTER.isEnabled()
				&& (ELanguage.fromPath(uniformPath) == ELanguage.CPP || ELanguage.fromPath(uniformPath) == ELanguage.C);
	}

	/**
	 * Whether the coverable lines are taken from the coverage reports. This is
	 * always the case for {@link ELanguage#LINE}, and for C preprocessor languages
	 * if the corresponding {@link EFeatureToggle} is enabled.
	 */
	public static boolean useCoverableLinesFromCoverageReports(ELanguage language) {
		// The AND binds tighter than the OR, so LINE files use report lines even when the toggle
		// is off.
		return language == ELanguage.LINE || EFeatureToggle.USE_COVERABLE_LINES_FROM_COVERAGE_REPORTS.isEnabled()
				&& PreprocessorFactory.C_PREPROCESSOR_LANGUAGES.contains(language);
	}
}
