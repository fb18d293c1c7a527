package com.melnevo.index.resource;

import com.melnevo.index.dependencies.NearestNeighborFileDependencyFilteringStrategy;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;

import eu.galriro.check.framework.preprocessor.c.IncludeDirective;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility that helps with resolving file {@link IncludeDirective file includes} when adding resources to an index.
 */
public class FileIncludeLookup {

	/** Lookup index around the currently known path set. */
	private final IMatchingPathsLookup pathsLookup;

	/** Lookup index for system includes. */
	private final SystemIncludeFileLookup systemIncludeFileLookup;

	/** Constructor. */
	public FileIncludeLookup(IMatchingPathsLookup pathLookupIndex, SystemIncludeFileLookup systemIncludeFileLookup) {
		this.pathsLookup = Objects.requireNonNull(pathLookupIndex);
		this.systemIncludeFileLookup = Objects.requireNonNull(systemIncludeFileLookup);
	}

	/**
	 * Perform C-standard-compliant and heuristic-based include lookup.
	 */
	public Optional<String> resolveIncludeToUniformPath(IncludeDirective includeDirective, String includingUniformPath,
			List<String> includeSearchPaths) {
		return resolveIncludeToUniformPath(includeDirective.getIncludedFilePath(), includingUniformPath,
				includeSearchPaths, includeDirective.isIncludeNext());
	}

	/**
	 * Perform heuristic-based include lookup.
	 * 
	 * @see HeuristicLookupStrategy
	 */
	public Optional<String> resolveIncludeToUniformPath(String includedFilePath, String includingUniformPath) {
		return resolveIncludeToUniformPath(includedFilePath, includingUniformPath, Collections.emptyList(), false);
	}

	/**
	 * First tries to resolve the included file path as defined in the C-Standard and the given include search paths. If
	 * that fails, try to resolve the included file path with a heuristic.
	 */
	private Optional<String> resolveIncludeToUniformPath(String includedFilePath, String includingUniformPath,
			List<String> includeSearchPaths, boolean includeNextSemantics) {

		// note that we use case-insensitive lookup here on purpose:
		// some compilers are case-insensitive and we go for maximum
		// compatibility with them

		CStandardLookupStrategy cStandardLookupStrategy = new CStandardLookupStrategy(includeSearchPaths, false, true,
				includeNextSemantics);
		Optional<String> uniformPath = cStandardLookupStrategy.resolveIncludedFilePath(includedFilePath,
				includingUniformPath);

		// Only falls back to the heuristic when the standard lookup finds nothing.
		if (uniformPath.isPresent()) {
			return uniformPath;
		}

		HeuristicLookupStrategy heuristicLookupStrategy = new HeuristicLookupStrategy(includeNextSemantics);
		return heuristicLookupStrategy.resolveIncludedFilePath(includedFilePath, includingUniformPath);
	}

	/**
	 * Performs an include lookup using know include search paths (the search roots used for find-include calls, not
	 * "absolutified" as we do for matching on cleaned paths). Performs a potentially case-sensitive lookup depending on
	 * the case-sensitive parameter.
	 * 
	 * @return A uniform path of the found include or {@link Optional#empty()}.
	 */
	public Optional<String> resolveIncludeToUniformPathWithCStandardLookup(IncludeDirective includeDirective,
			String includingUniformPath, List<String> includeSearchPaths, boolean caseSensitive) {
		CStandardLookupStrategy cStandardLookupStrategy = new CStandardLookupStrategy(includeSearchPaths, caseSensitive,
				includeDirective.isUsingQuotes(), includeDirective.isIncludeNext());
		return cStandardLookupStrategy.resolveIncludedFilePath(includeDirective.getIncludedFilePath(),
				includingUniformPath);
	}

	/**
	 * Uses a heuristic to resolve include paths. This heuristic uses suffix matching of include strings against the
	 * candidate path index and then selects the path that has the most similar path prefix when both are compared as
	 * {@link String} character sequences.
	 *
	 * <p>
	 * Assume {@code lookupSuffix(path)} returns the candidates [a/c, a/b]. Assume also that the including file is
	 * located in the uniform path a/b. The prefix similarity metric measures the longest common prefix between the
	 * including path and each canidate. Thus, for the above example, a/b is chosen because lcp(a/b, a/b) = 3 >
	 * lcp(a/b, a/c) = 1.
	 * </p>
	 * 
	 * <p>
	 * If the included paths are all identical (for example a path occurs two times in the index), this method will
	 * return the first occurrence, independent of the lengths of the common prefixes.
	 * </p>
	 */
	public Optional<String> resolveIncludeToUniformPathWithHeuristic(IncludeDirective includeDirective,
			String includingUniformPath) {
		HeuristicLookupStrategy heuristicLookupStrategy = new HeuristicLookupStrategy(
				includeDirective.isIncludeNext());
		return heuristicLookupStrategy.resolveIncludedFilePath(includeDirective.getIncludedFilePath(),
				includingUniformPath);
	}

	/**
	 * Getter for {@link SystemIncludeFileLookup}
	 */
	public SystemIncludeFileLookup getSystemIncludeFileLookup() {
		return systemIncludeFileLookup;
	}

	/**
	 * Common implementation of resolving potentially relative include paths, either by matching included paths against
	 * suffix paths or an entire path.
	 */
	private abstract class IncludeLookupStrategyBase {
		/**
		 * Tries to resovle the given included file path.
		 * 
		 * @param includedFilePath the file path that is included, as found after a <code>#include</code> preprocessor
		 *            directive.
		 * @param includingUniformPath the uniform path for the file that has the <code>#include</code> preprocessor
		 *            directive.
		 */
		protected abstract Optional<String> resolveIncludedFilePath(String includedFilePath, String includingUniformPath);

		/**
		 * Search the path lookup for the candidate path as full path or using suffix matching and return the complete
		 * uniform path for the first exact match if it exists, depending on the case sensitivity lookup setting.
		 * 
		 * @param candidate the path to find in the path index either as a full path or as a suffix.
		 * @param caseSensitive if true, only allow exact matches.
		 */
		protected Optional<String> findCompletePath(String candidate, boolean caseSensitive) {
			if (caseSensitive) {
				// lookupSuffix may return paths that only end with the candidate; the equality
				// filter keeps just exact whole-path matches.
				return pathsLookup.lookupSuffix(candidate).stream().filter(candidate::equals).findFirst();
			} else {
				// Case-insensitive variant: accepts a match differing only in letter case; the
				// first such match wins.
				return pathsLookup.lookupSuffix(candidate).stream().filter(candidate::equalsIgnoreCase).findFirst();
			}
		}

	}

	/**
	 * Builds include candidates based on the C preprocessor standard.
	 *
	 * Note: there is one notable case where CStandardLookup wouldn't work. If search roots A and B contain the same
	 * header, and a source file in search root B uses #include_next, then in reality the header from A would be
	 * included whereas with CstandardLookup we always get the header from B. Since there is no known case where even
	 * intended behavior exists (i.e. there is no way to #include_next a header from the same library), we do not try to
	 * fix this case.
	 */
	private class CStandardLookupStrategy extends IncludeLookupStrategyBase {

		/** The search paths by that we try to resolve include. */
		private final List<String> includeSearchPaths;

		/** False if lookup case should be ignored, for example on Windows systems. */
		private final boolean caseSensitive;

		/** Is false for include paths specified using angle brackets. */
		private final boolean searchRelativeToIncludingPath;

		/** True if this is a #include_next directive. */
		private final boolean includeNextSemantics;

		private CStandardLookupStrategy(List<String> includeSearchPaths, boolean caseSensitive,
				boolean searchRelativeToIncludingPath, boolean includeNextSemantics) {
			this.includeSearchPaths = Objects.requireNonNull(includeSearchPaths);
			this.caseSensitive = caseSensitive;
			this.searchRelativeToIncludingPath = searchRelativeToIncludingPath;
			this.includeNextSemantics = includeNextSemantics;
		}

		/**
		 * Prepend known search paths to the paths and find the first existing path in the lookup index.
		 * <p>
		 * Order:
		 * </p>
		 * <ol>
		 * <li>The relative path of the included file relative to the including file.</li>
		 * <li>All existing include paths from matching include directory to matching child include directories (if
		 * include-next semantics is enabled, search starts at matching include directory + 1)</li>
		 * <li>System include paths</li>
		 * </ol>
		 */
		@Override
		protected Optional<String> resolveIncludedFilePath(String includedFilePath, String includingUniformPath) {
			String normalizedIncludedFilePath = UniformPathUtils.normalizeAllSeparators(includedFilePath);

			// Quoted includes first try the path relative to the including file; include_next
			// skips this so the same header is not found again.
			if (searchRelativeToIncludingPath && !includeNextSemantics) {
				String candidate = UniformPathUtils.resolveRelativePath(includingUniformPath,
						normalizedIncludedFilePath);
				Optional<String> uniformPath = findCompletePath(candidate, caseSensitive);
				if (uniformPath.isPresent()) {
					return uniformPath;
				}
			}
			for (String includeSearchPath : includeSearchPaths) {
				String path = buildIncludedFilePath(includeSearchPath, normalizedIncludedFilePath);

				// For include_next, search paths under the including file's own directory are
				// skipped so a different header is found.
				if (includeNextSemantics && path.startsWith(UniformPathUtils.getParentPath(includingUniformPath))) {
					// do not try to resolve include paths with #include_next that are inside the directory of the
					// including file, nor files with exact the same basename that are in the directory of the including file
					continue;
				}

				Optional<String> uniformPath = findCompletePath(path, caseSensitive);

				if (uniformPath.isPresent()) {
					return uniformPath;
				}

				// If no indexed file matches, the built path is still accepted when it is a known
				// system header.
				uniformPath = tryResolveSystemIncludeToUniformPath(path);

				if (uniformPath.isPresent()) {
					return uniformPath;
				}
			}

			return Optional.empty();
		}

		/**
		 * Create a new include path by concatenating {@code includeSearchPath} and
		 * {@code normalizedIncludedFilePath}. Note that this method will preserve the leading slash if the search path
		 * has one.
		 */
		private static String buildIncludedFilePath(String includeSearchPath, String normalizedIncludedFilePath) {
			// The leading slash is recorded before cleaning and restored after, so absolute search
			// paths stay absolute.
			boolean startsWithLeadingSlash = includeSearchPath.startsWith("/");
			String normalizedIncludeSearchPath = UniformPathUtils
					.cleanPath(UniformPathUtils.normalizeAllSeparators(includeSearchPath));
			String path = normalizedIncludeSearchPath + UniformPathUtils.SEPARATOR + normalizedIncludedFilePath;

			if (startsWithLeadingSlash) {
				return UniformPathUtils.SEPARATOR + path;
			}
			return path;
		}

		/**
		 * Will return the uniform path if it is recognized as a system included path.
		 */
		private Optional<String> tryResolveSystemIncludeToUniformPath(String uniformPath) {
			if (systemIncludeFileLookup.isSystemIncludedHeader(uniformPath)) {
				return Optional.of(uniformPath);
			}
			return Optional.empty();
		}
	}

	/**
	 * Uses a heuristic to resolve include paths. This heuristic uses suffix matching of include strings against the
	 * candidate path index and then selects the path that has the most similar path prefix when both are compared as
	 * {@link String} character sequences.
	 *
	 * <p>
	 * Assume {@code lookupSuffix(path)} returns the candidates [a/c, a/b]. Assume also that the including file is
	 * located in the uniform path a/b. The prefix similarity metric measures the longest common prefix between the
	 * including path and each canidate. Thus, for the above example, a/b is chosen because lcp(a/b, a/b) = 3 >
	 * lcp(a/b, a/c) = 1.
	 * </p>
	 *
	 * <p>
	 * If the included paths are all identical (for example a path occurs two times in the index), this method will
	 * return the first occurrence, independent of the lengths of the common prefixes.
	 * </p>
	 */
	private class HeuristicLookupStrategy extends IncludeLookupStrategyBase {

		/** True if this is a #include_next directive. */
		private final boolean includeNextSemantics;

		private HeuristicLookupStrategy(boolean includeNextSemantics) {
			this.includeNextSemantics = includeNextSemantics;
		}

		@Override
		protected Optional<String> resolveIncludedFilePath(String includedFilePath, String includingUniformPath) {
			String normalizedIncludedFilePath = UniformPathUtils.normalizeAllSeparators(includedFilePath);

			String expectedPath = UniformPathUtils.resolveRelativePath(includingUniformPath,
					normalizedIncludedFilePath);

			// Candidates come from suffix matching of the included path against all known paths.
			Collection<String> candidatePaths = pathsLookup.lookupAllPaths(normalizedIncludedFilePath);

			Optional<String> bestMatch = pickBestMatch(expectedPath, candidatePaths);

			// if we search for an include-next, the same header to which we resolve to now may not be valid,
			// since we need the "next" header (usually the "next" from the current include directory)
			// go and try to find the next header, which is simply a header with the same name
			// *but* that has not the same absolute path.
			// This is surely not always right, but without the actual include directories
			// there is no way to really do a proper include_next resolution.
			if (!bestMatch.isEmpty() && includeNextSemantics) {
				// For include_next, the nearest match is excluded and the next nearest is chosen;
				// an empty result follows when only one candidate exists.
				List<String> candidatePathsWithoutBestPath = CollectionUtils.filter(candidatePaths,
						path -> !path.equals(bestMatch.get()));
				return pickBestMatch(expectedPath, candidatePathsWithoutBestPath);
			}

			return bestMatch;
		}

		/**
		 * Find and return the best matching item in the suffix match result according to the latest_common_prefix
		 * heuristic.
		 */
		private Optional<String> pickBestMatch(String uniformPath, Collection<String> candidates) {
			// No candidates means no resolution, so the nearest-path lookup is never called with
			// an empty collection.
			if (candidates.isEmpty()) {
				return Optional.empty();
			}

			String nearestPath = NearestNeighborFileDependencyFilteringStrategy.getNearestPath(uniformPath, candidates);
			return Optional.of(nearestPath);
		}
	}
}
