package com.melnevo.index.resource.path_lookup;

import com.google.common.collect.ImmutableList;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Common utilities for path matching. */
public class PathLookupUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns the matching score by forming the ratio between the amount of elements in common (given
	 * by the suffix's size) divided by the size of the longer match
	 * (which is given by the longest match's size). This prefers longer matches, but without rendering shorter matches
	 * completely useless.
	 */
	/* package */ static double getScore(String pathLookupKeyWithLongestMatchingSuffix, String longestMatchingSuffix) {
		// Both paths are split into components, so the result is a component ratio: a suffix
		// "a/b.java" inside "x/y/a/b.java" scores 2 / 4 = 0.5. An exact match scores 1.
		return (double) UniformPathUtils.splitPath(longestMatchingSuffix).length /
				UniformPathUtils.splitPath(pathLookupKeyWithLongestMatchingSuffix).length;
	}

	/**
	 * Returns the normalized and reversed path so that it ends with a "/" to avoid partial, invalid matches.
	 */
	public static String normalizeAndReversePathEnsureEnding(String path) {
		// The trailing separator makes "b.java/" only match whole names, so a reversed key for
		// "ab.java" cannot match a lookup for "b.java".
		return StringUtils.ensureEndsWith(normalizeAndReversePath(path), UniformPathUtils.SEPARATOR);
	}

	/**
	 * Normalizes and reverses the given path. For more details, see
	 * {@link #getLongestMatchingPathPrefixLength(String, String)}.
	 */
	/* package */ static String normalizeAndReversePath(String path) {
		CCSMAssert.isNotNull(path);
		// Lowercasing first makes matching case-insensitive, and the path is cleaned before
		// reversal so the reversed form starts with the file name.
		return StringUtils.reverse(
				UniformPathUtils.cleanPath(UniformPathUtils.normalizeAllSeparators(path.toLowerCase())));
	}

	/** Strips the leading slash if present. */
	public static String stripLeadingSlash(String uniformContentFilePath) {
		return StringUtils.stripPrefix(uniformContentFilePath, UniformPathUtils.SEPARATOR);
	}

	/**
	 * Further filter the paths contained in the given lookupResult by checking a
	 * {@link IPathMatchingPlausibilityCheck}. If no plausible paths remain, the combination of highest score and
	 * minimum edit distance is used.
	 */
	/* package */ static Optional<String> determinePlausibleAndHighestScoringMatch(String path,
			Pair<String, ImmutableList<String>> lookupResult, IPathMatchingPlausibilityCheck plausibilityCheck,
			double pathSuffixSizeRatioThreshold) {
		// With no candidates there is nothing to pick, and a single candidate is returned without
		// plausibility check or score threshold.
		if (CollectionUtils.isNullOrEmpty(lookupResult.getSecond())) {
			return Optional.empty();
		} else if (lookupResult.getSecond().size() == 1) {
			return Optional.of(lookupResult.getSecond().get(0));
		}

		Pair<String, ImmutableList<String>> lookupResultWithoutImplausibleMatches = filterImplausiblePaths(path,
				plausibilityCheck, lookupResult);
		// If every candidate fails the plausibility check, the unfiltered candidates are scored
		// instead, so an empty filter result never hides an otherwise valid match.
		if (lookupResultWithoutImplausibleMatches.getSecond().isEmpty()) {
			// All found paths were implausible. Let's not filter and just get the best match.
			return determineHighestScoringMatch(path, lookupResult, pathSuffixSizeRatioThreshold);
		} else {
			return determineHighestScoringMatch(path, lookupResultWithoutImplausibleMatches,
					pathSuffixSizeRatioThreshold);
		}
	}

	/**
	 * Returns the index of the last forward slash within the common prefix of both given reversed paths, or 0 if the
	 * common prefix contains none.
	 */
	/* package */ static int getLongestMatchingPathPrefixLength(String normalizedPathReversed,
			String reversedPathToMatch) {
		int lastSeparatorIndex = 0;

		// Walks the common prefix of both reversed paths. Only separator positions are recorded,
		// so a match ending inside a component never counts.
		for (int i = 0; i < Math.min(normalizedPathReversed.length(), reversedPathToMatch.length()); i++) {
			char firstChar = normalizedPathReversed.charAt(i);
			char secondChar = reversedPathToMatch.charAt(i);

			if (secondChar != firstChar) {
				break;
			}

			if (firstChar == '/') {
				// For "a.java/src/x" against "a.java/lib/x" this ends at 6, the slash after the
				// file name.
				lastSeparatorIndex = i;
			}
		}

		return lastSeparatorIndex;
	}

	/**
	 * Returns the highest scoring match by means of the {@link #getScore(String, String)} method. In case of multiple
	 * highest scoring paths, the path with the smallest edit distance is used.
	 *
	 * @param pathFromReport            the path for which a unique match shall be found
	 * @param lookupResult              a lookup result as returned by {@link IMatchingPathsLookup#lookupPath(String)}
	 * @param pathSuffixSizeRatioThreshold the minimum ratio of the matched longest common suffix in relation to the size
	 *                                     of the path for
	 *                                     which the match shall be found; matches contining fewer components are
	 *                                     discarded; must be a value between 0 and 1
	 */
	@SuppressWarnings({
			"CastCanBeRemovedNarrowingVariableType",
			"cast"
	})
	/* package */ static Optional<String> determineHighestScoringMatch(String pathFromReport,
			Pair<String, ImmutableList<String>> lookupResult, double pathSuffixSizeRatioThreshold) {
		List<String> possiblePaths = lookupResult.getSecond();
		if (possiblePaths.isEmpty()) {
			return Optional.empty();
		}

		// Among several candidates the one closest to the report path by edit distance wins; the
		// score below only decides whether any candidate is accepted at all.
		String matchWithMinEditDistance = getPathWithMinEditDistance(pathFromReport, possiblePaths);

		String suffix = UniformPathUtils.normalizeAllSeparators(lookupResult.getFirst());
		// Scoring uses only the first candidate, so all candidates are assumed to share the same
		// matched suffix from the lookup result.
		double score = getScore(possiblePaths.get(0), suffix);
		// The comparison is inclusive, so a threshold of 0 still drops a score of exactly 0, and a
		// threshold of 1 rejects every match.
		if (score <= pathSuffixSizeRatioThreshold) {
			LOGGER.warn("Ignoring weak path matching '" + matchWithMinEditDistance + "' for report path '" +
					pathFromReport + "' as common suffix '" + suffix + "' is too small in relation to match");
			return Optional.empty();
		}

		if (possiblePaths.size() > 1) {
			LOGGER.warn("There are at least two possible, plausible matches for path '" + pathFromReport + "':\n" +
					StringUtils.concat(possiblePaths.subList(0, 2), "\n") +
					"\nChoosing the first one due to a smaller edit distance.\n");
			return Optional.of(matchWithMinEditDistance);
		}

		return Optional.of(matchWithMinEditDistance);
	}

	private static String getPathWithMinEditDistance(String pathFromReport, List<String> possiblePaths) {
		String matchWithMinEditDistance = possiblePaths.get(0);

		if (possiblePaths.size() > 1) {
			matchWithMinEditDistance =
					possiblePaths.stream()
							.min(Comparator.comparingInt(
									uniformPath -> StringUtils.editDistance(uniformPath, pathFromReport)))
							.get();
		}
		return matchWithMinEditDistance;
	}

	/**
	 * Returns <code>true</code> if this normalized path is just the name of the file without any predecessor folders.
	 * This will return <code>true</code> for the path <code>foo.java</code> but not for the path
	 * <code>net/foo.java</code>.
	 */
	/* package */ static boolean isOnlyFileName(String path) {
		// Expects a normalized path; only '/' counts as a separator here.
		return path.indexOf('/') < 0;
	}

	/** Reads the path suffix threshold from the system properties, defaulting to 0. */
	/* package */ static float readPathLookupThresholdProperty() {
		// A non-numeric property value makes parseFloat throw a NumberFormatException.
		return Float.parseFloat(
				System.getProperty("com.melnevo.path-lookup.suffix-threshold", "0"));
	}

	/** Filters the paths of the given lookup result using {@code plausibilityCheck}, if one is given. */
	private static Pair<String, ImmutableList<String>> filterImplausiblePaths(String pathFromReport,
			@Nullable IPathMatchingPlausibilityCheck plausibilityCheck,
			Pair<String, ImmutableList<String>> lookupResult) {
		// Without a check every candidate counts as plausible, so the lookup result is returned
		// unchanged.
		if (plausibilityCheck == null) {
			return lookupResult;
		}
		ImmutableList<String> filteredPaths = lookupResult.getSecond().stream()
				.filter(possiblePath -> plausibilityCheck.check(possiblePath, pathFromReport))
				.collect(ImmutableList.toImmutableList());
		if (filteredPaths.isEmpty()) {
			LOGGER.warn("There are no known valid paths which passed the plausibility check for report path " +
					pathFromReport);
		}
		return Pair.createPair(lookupResult.getFirst(), filteredPaths);
	}
}
