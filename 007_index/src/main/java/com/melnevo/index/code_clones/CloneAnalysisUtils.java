package com.melnevo.index.code_clones;

import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/** Util class providing common methods for clone analysis processors. */
public class CloneAnalysisUtils {

	private CloneAnalysisUtils() {
		// no-op
	}

	private static final Logger LOGGER = LogManager.getLogger();

	/** Optional parameter for specifying ant patterns for files to ignore for clone analysis */
	public static final String IGNORED_PATTERN_PARAMETER = "ignored-pattern";

	/** Compiles a {@link PatternList} from the given ant patterns */
	public static PatternList compileUniformPathPatterns(List<String> ignoredUniformPathPatterns) {
		// Invalid patterns are logged and dropped instead of failing, so one bad pattern does not
		// disable the remaining ones.
		PatternList result = new PatternList();
		for (String pattern : ignoredUniformPathPatterns) {
			try {
				// The true flag is passed to AntPatternUtils.convertPattern; its meaning is
				// defined by that utility.
				result.add(AntPatternUtils.convertPattern(pattern, true));
			} catch (PatternSyntaxException e) {
				LOGGER.error("Failed to convert ant pattern '{}'. Skipping this pattern!", pattern, e);
			}
		}
		return result;
	}

	/** Checks whether the given piece of data is not ignored. */
	public static boolean isNonIgnoredElement(String uniformPath, ELanguage language,
			PatternList compiledIgnoredUniformPathPatterns) {
		// The path check runs first, and the language check is skipped when the path is already
		// ignored.
		return isNonIgnoredPath(uniformPath, compiledIgnoredUniformPathPatterns)
				&& isNonIgnoredLanguage(language);
	}

	/** Checks whether the given file path is not ignored. */
	public static boolean isNonIgnoredPath(String uniformPath, PatternList compiledIgnoredUniformPathPatterns) {
		// Architecture files are always excluded, regardless of the configured patterns.
		return !compiledIgnoredUniformPathPatterns.findsAnyIn(uniformPath)
				&& !UniformPathUtils.isArchitectureFile(uniformPath);
	}

	/** Checks whether the given language is not ignored. */
	public static boolean isNonIgnoredLanguage(@Nullable ELanguage language) {
		// language may be null; null is not equal to ABAP_DDIC, so the result then depends on the
		// WIA check.
		return language != ELanguage.ABAP_DDIC
					&& !CloneWiaUtils.isUnsupportedWiaLanguage(language);
	}

	/** Collects the uniform paths for all clones in a clone class. */
	public static Set<String> getCloneUniformPaths(Collection<CloneClass> cloneClasses) {
		// Collecting into a set removes duplicates when several clones lie in the same file.
		return cloneClasses.stream().flatMap(cloneClass -> cloneClass.getClones().stream())
				.map(Clone::getUniformPath).collect(Collectors.toSet());
	}
}
