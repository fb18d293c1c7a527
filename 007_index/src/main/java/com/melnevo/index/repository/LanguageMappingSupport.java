package com.melnevo.index.repository;

import com.melnevo.core.analysis.StepParameter;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ambiguous_language.AmbiguousLanguageResolutionUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.LanguageInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Implements support for language mapping methods that are shared between multiple steps.
 */
public class LanguageMappingSupport {

	/** Name of the language mapping parameter. */
	public static final String LANGUAGE_MAPPING_PARAMETER = "language-mapping";

	/** Name of the configured language parameter. */
	public static final String CONFIGURED_LANGUAGE_PARAMETER = "configured-language";
	/**
	 * Mapping from ANT file patterns to languages. Files which match to the ant pattern are assumed to be of the given
	 * language.
	 */
	@StepParameter(value = LANGUAGE_MAPPING_PARAMETER, optional = true)
	@VisibleForTesting
	final PairList<String, ELanguage> languageMapping = new PairList<>();
	/** Precompiled mapping for language detection. */
	private PairList<Pattern, ELanguage> compiledLanguageMapping;
	/** Languages configured for resolving ambiguous file extensions. */
	@StepParameter(value = CONFIGURED_LANGUAGE_PARAMETER, optional = true)
	@VisibleForTesting
	final Set<ELanguage> configuredLanguages = new HashSet<>();

	/**
	 * Determines the language for the given path/content combination.
	 */
	public LanguageInfo determineLanguageInfo(String uniformPath, String fileContent) throws SolmeRioException {
		// Patterns are compiled lazily on first use, after the step parameters have been set;
		// changes to languageMapping afterwards are not picked up.
		if (compiledLanguageMapping == null) {
			compiledLanguageMapping =
					languageMapping.mapFirst(pattern -> AntPatternUtils.convertPatternSafe(pattern, false));
		}

		for (int i = 0; i < compiledLanguageMapping.size(); i++) {
			// The first matching pattern in configuration order wins, so more specific patterns
			// must come earlier.
			if (compiledLanguageMapping.getFirst(i).matcher(uniformPath).matches()) {
				return new LanguageInfo(compiledLanguageMapping.getSecond(i), true);
			}
		}

		// Without a configured match, the language is resolved from the path and content using the
		// configured languages, and the result is marked as not explicitly mapped.
		return new LanguageInfo(
				AmbiguousLanguageResolutionUtils.getLanguageFromUniformPath(configuredLanguages, uniformPath,
						fileContent), false);
	}
}
