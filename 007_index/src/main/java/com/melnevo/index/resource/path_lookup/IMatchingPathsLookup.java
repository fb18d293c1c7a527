package com.melnevo.index.resource.path_lookup;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;

/**
 * An interface for looking up uniform path by file name.
 */
public interface IMatchingPathsLookup {

	/** Logger for lookup. */
	Logger LOGGER = LogManager.getLogger();

	/**
	 * Looks up uniform paths that end with the given {@code fileName}.
	 *
	 * @param fileName The file name for which to find matches.
	 */
	ImmutableList<String> lookupSuffix(String fileName);

	/**
	 * Looks up uniform paths that contain a paths with the most matching directory-structure suffix of the given path.
	 * <p>
	 * Note that the file name is considered in the suffix matching. File-extensions are not considered unless the file
	 * name ends with a dot.
	 * </p>
	 * The suffix of the returned uniform paths will match towards the rear the longest prefix of the reversed given
	 * path.
	 *
	 * @param nonNormalizedPath The path for which to find matches. Must not be normalized or reversed.
	 * @return An optional pair where the first element is the suffix, matching the given {@code nonNormalizedPath} from
	 *         the rear, and the second element the list of matching paths.
	 */
	Optional<Pair<String, ImmutableList<String>>> lookupPath(String nonNormalizedPath);

	/**
	 * Looks up the best matching uniform path that ends with the given non-normalized path. Note that only the file
	 * name not file extension must match.
	 *
	 * @param nonNormalizedPath The path for which to find matches. Must not be normalized or reversed.
	 * @return The best matching path, if any.
	 */
	Optional<String> lookupBestPath(String nonNormalizedPath);

	/**
	 * Same as {@link #lookupBestPath(String)}, but uses the given {@code plausibilityCheck} to decide whether the best
	 * match should be used.
	 *
	 * @see #lookupBestPath(String)
	 */
	Optional<String> lookupBestPath(String nonNormalizedPath, IPathMatchingPlausibilityCheck plausibilityCheck);

	/**
	 * Looks up all uniform paths that end with the given non-normalized path. Note that only the file name not file
	 * extension must match.
	 *
	 * @param nonNormalizedPath The path for which to find matches. Must not be normalized or reversed.
	 */
	ImmutableList<String> lookupAllPaths(String nonNormalizedPath);
}
