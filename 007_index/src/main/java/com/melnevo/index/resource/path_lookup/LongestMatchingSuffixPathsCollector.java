package com.melnevo.index.resource.path_lookup;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Collects the uniform paths that match the longest reversed-prefix of the given path.
 */
/* package */ class LongestMatchingSuffixPathsCollector {

	/** The path for which to match paths. */
	private final String fullNormalizedPathReversed;

	/**
	 * All paths with the maximum matching prefix length. As {@link #collectPath(String, List)} expects the caller to
	 * iterate over paths in order of alphabetic comparison no other check needs to be done.
	 */
	private final List<String> matchingPathsWithLongestSuffix = new ArrayList<>();

	/**
	 * The currently longest matching prefix length found by
	 * {@code PathLookupUtils#getLongestMatchingPathPrefixLength(String, String)}.
	 */
	private int currentLongestMatchingPrefixLength = -1;

	/**
	 * The key is expected reversed, normalized and ending with a separator, in the same form as
	 * the index keys.
	 */
	protected LongestMatchingSuffixPathsCollector(String fullNormalizedPathReversed) {
		this.fullNormalizedPathReversed = fullNormalizedPathReversed;
	}

	/**
	 * Collects {@code originalPaths} that longest-prefix-match {@link #fullNormalizedPathReversed}.
	 *
	 * @param normalizedPathReversed A uniform path key in the {@link PathLookupIndex}.
	 * @param originalPaths          The original values belonging to the given {@code normalizedPathReversed}.
	 * @return {@code true} if collecting further paths is not expected to yield better matches.
	 */
	protected boolean collectPath(String normalizedPathReversed, List<String> originalPaths) {
		int newMatchingPrefixLength = PathLookupUtils.getLongestMatchingPathPrefixLength(fullNormalizedPathReversed,
				normalizedPathReversed);

		// A zero match after an earlier match ends the scan only because keys arrive sorted;
		// unsorted input would lose later matches.
		if (newMatchingPrefixLength == 0) {
			// no matches found by this key. If we already found one, we can stop collecting. This assumes that paths
			// are processed in alphabetical order
			return currentLongestMatchingPrefixLength != -1;
		} else if (isBetterPrefixMatchThan(newMatchingPrefixLength, currentLongestMatchingPrefixLength)) {
			// if the current normalized path matches the path to test for longer than any other before, we can clear
			// the currentPaths and restart the collection from here.
			currentLongestMatchingPrefixLength = newMatchingPrefixLength;
			// A longer match replaces all earlier candidates rather than adding to them.
			matchingPathsWithLongestSuffix.clear();
			matchingPathsWithLongestSuffix.addAll(originalPaths);

			// could theoretically stop here as long as paths are processed in alphabetical order.
		} else if (currentLongestMatchingPrefixLength == newMatchingPrefixLength) {
			// this path is found by the same prefix-length as other paths before
			matchingPathsWithLongestSuffix.addAll(originalPaths);
		} else {
			// this path matches shorter than the paths collected so far
			return true;
		}
		return false;
	}

	/**
	 * Returns the best found matches. If the given path has further components but only its filename matched, only
	 * matches that consist of the filename alone are kept.
	 *
	 * @param path The original path for which we want to find matches. Must not be normalized or reversed and should
	 *             correspond to {@link #fullNormalizedPathReversed}.
	 */
	protected Optional<Pair<String, ImmutableList<String>>> getLookupResult(String path) {
		// A length of -1 means nothing was collected; a length of 0 is never stored.
		if (currentLongestMatchingPrefixLength < 1) {
			return Optional.empty();
		}

		// Example: for "src/a/Foo.java" matching only at "Foo.java", candidates "x/Foo.java" and
		// "Foo.java" shrink to "Foo.java". If none is a bare file name, the result becomes empty.
		if (matchingPathsWithLongestSuffix.size() > 1 &&
				// given path is not only a filename
				!PathLookupUtils.isOnlyFileName(
						StringUtils.stripSuffix(fullNormalizedPathReversed, UniformPathUtils.SEPARATOR))
				// the greatest intersection between the given path and the matches is the filename itself
				&& PathLookupUtils.isOnlyFileName(
				fullNormalizedPathReversed.substring(0, currentLongestMatchingPrefixLength))) {
			// the given path has further components, but only the filename matched. In this case, matches that
			// consist of more than the filename are removed.
			matchingPathsWithLongestSuffix.removeIf(Predicate.not(PathLookupUtils::isOnlyFileName));
		}

		if (matchingPathsWithLongestSuffix.isEmpty()) {
			return Optional.empty();
		}

		// The matched length is counted on the normalized reversed key but applied to the original
		// path. This assumes normalization keeps the length of the trailing part.
		String pathWithoutLeadingSlash = StringUtils.stripPrefix(
				path,
				UniformPathUtils.SEPARATOR
		);

		// The matching path (i.e. the longest suffix) is taken from the non-normalized original path.
		String matchedNonNormalizedPath = pathWithoutLeadingSlash.substring(
				pathWithoutLeadingSlash.length() - currentLongestMatchingPrefixLength
		);
		return Optional.of(new Pair<>(matchedNonNormalizedPath, ImmutableList.copyOf(matchingPathsWithLongestSuffix)));
	}

	/**
	 * Compares the given two prefixes.
	 *
	 * @param newMatchingPrefixLength  The prefix-length of the first given path to be compared.
	 * @param currentLongestPrefixSize The longest prefix-length of the currently saved paths to be compared.
	 * @return {@code true}, if the new-matching-prefix-length is higher than the current-longest-prefix-size.
	 */
	private static boolean isBetterPrefixMatchThan(int newMatchingPrefixLength, int currentLongestPrefixSize) {
		if (currentLongestPrefixSize == -1) {
			return true;
		} else {
			return newMatchingPrefixLength > currentLongestPrefixSize;
		}
	}

}
