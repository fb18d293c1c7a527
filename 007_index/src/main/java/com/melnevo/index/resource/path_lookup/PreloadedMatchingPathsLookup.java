/*
 * Answers path lookups against a sorted map from normalized, reversed path keys to the indexed
 * paths, which is filled once from the lookup index at construction. Each lookup normalizes and
 * reverses the query path, returns an exact single entry directly, and otherwise scans the keys
 * that share the reversed file name for the longest matching suffix. Best-path and all-path
 * queries both build on lookupPath, and each of the three public lookups memoizes its result per
 * query string in its own concurrent map.
 */
package com.melnevo.index.resource.path_lookup;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Matching paths lookup whose entries are preloaded from the path lookup index and whose lookup results are cached.
 * Thread safe.
 */
public class PreloadedMatchingPathsLookup implements IMatchingPathsLookup {

	/**
	 * Holds all indexed paths grouped under their normalized, reversed key; it is written only in
	 * the constructor, so later reads need no locking.
	 */
	private final ConcurrentNavigableMap<String, ImmutableList<String>> pathsByNormalizedReversedPaths = new ConcurrentSkipListMap<>();
	/**
	 * Keyed by the raw query path, not the reversed one, and stores empty results too, so a path
	 * with no match is not searched again.
	 */
	private final ConcurrentMap<String, Optional<Pair<String, ImmutableList<String>>>> lookupResultsByNormalizedReversedPaths = new ConcurrentHashMap<>();
	private final ConcurrentMap<String, Optional<String>> lookupPathBestMatchCache = new ConcurrentHashMap<>();
	private final ConcurrentMap<String, ImmutableList<String>> lookupAllPathsCache = new ConcurrentHashMap<>();
	/**
	 * Passed on to PathLookupUtils, where a match whose score is at or below this ratio is
	 * discarded, so 0 keeps every match with a positive score.
	 */
	private final double pathSuffixSizeRatioThreshold;

	private PreloadedMatchingPathsLookup(IPathLookupIndex pathLookupIndex, double pathSuffixSizeRatioThreshold)
			throws StorageException {
		this.pathSuffixSizeRatioThreshold = pathSuffixSizeRatioThreshold;
		// Groups the values by key in arrival order, so a key that appears several times ends up
		// with several candidate paths.
		Map<String, List<String>> collectorMap = new HashMap<>();
		pathLookupIndex.getEntries().forEach((key, value) -> {
			collectorMap.putIfAbsent(key, new ArrayList<>());
			collectorMap.get(key).add(value);
		});
		for (Map.Entry<String, List<String>> entry : collectorMap.entrySet()) {
			pathsByNormalizedReversedPaths.put(entry.getKey(), ImmutableList.copyOf(entry.getValue()));
		}
	}

	public static PreloadedMatchingPathsLookup createFrom(IPathLookupIndex pathLookupIndex,
			double pathSuffixSizeRatioThreshold) throws StorageException {
		return new PreloadedMatchingPathsLookup(pathLookupIndex, pathSuffixSizeRatioThreshold);
	}

	@Override
	public ImmutableList<String> lookupSuffix(String suffix) {
		if (suffix == null) {
			return ImmutableList.of();
		}

		Optional<Pair<String, ImmutableList<String>>> longestSuffixMatch = lookupPath(suffix);
		// The returned match must end with the suffix, compared case-insensitively, so a longest
		// match that only partly covers the suffix yields an empty list.
		if (longestSuffixMatch.isEmpty() ||
				!longestSuffixMatch.get().getFirst().toLowerCase().endsWith(suffix.toLowerCase())) {
			return ImmutableList.of();
		}

		return longestSuffixMatch.get().getSecond();
	}

	@Override
	public Optional<Pair<String, ImmutableList<String>>> lookupPath(String path) {
		if (path == null) {
			return Optional.empty();
		}

		// A null from get means "never computed", while a stored Optional.empty() means "computed
		// and not found".
		Optional<Pair<String, ImmutableList<String>>> cacheLookupResult =
				this.lookupResultsByNormalizedReversedPaths.get(path);
		if (cacheLookupResult != null) {
			return cacheLookupResult;
		}

		String normalizedPathReversed = PathLookupUtils.normalizeAndReversePathEnsureEnding(path);
		Optional<Pair<String, ImmutableList<String>>> result = lookupPath(path, normalizedPathReversed);
		this.lookupResultsByNormalizedReversedPaths.put(path, result);
		return result;
	}

	private Optional<Pair<String, ImmutableList<String>>> lookupPath(String path, String normalizedPathReversed) {
		// Check if path has an exact entry. If so, return that.
		if (this.pathsByNormalizedReversedPaths.containsKey(normalizedPathReversed)) {
			List<String> matchingPaths = this.pathsByNormalizedReversedPaths.get(normalizedPathReversed);
			// An exact key with several paths is ambiguous and falls through to the suffix scan
			// below instead.
			if (matchingPaths.size() == 1) {
				String matchedSuffix = matchingPaths.get(0);
				return Optional.of(Pair.createPair(matchedSuffix, ImmutableList.of(matchedSuffix)));
			}
		}

		// The normalized path always ends with "/", so indexOf finds a slash. For "src/Foo.java"
		// the reversed form is "avaj.oof/crs/", and this keeps "avaj.oof/", the reversed file name
		// plus its slash, so only entries for the same file name are candidates.
		String reversedFileNameWithSlash = normalizedPathReversed.substring(0, normalizedPathReversed.indexOf('/') + 1);
		NavigableMap<String, ImmutableList<String>> matchingPaths = new ConcurrentSkipListMap<>();
		this.pathsByNormalizedReversedPaths.forEach((key, value) -> {
			if (key.startsWith(reversedFileNameWithSlash)) {
				matchingPaths.put(key, value);
			}
		});
		if (matchingPaths.isEmpty() || !matchingPaths.firstEntry().getKey().startsWith(reversedFileNameWithSlash)) {
			return Optional.empty();
		}

		LongestMatchingSuffixPathsCollector longestMatchingSuffixPathsCollector =
				new LongestMatchingSuffixPathsCollector(normalizedPathReversed);
		// Entries are visited in ascending key order, and the scan stops as soon as collectPath
		// returns true.
		for (Map.Entry<String, ImmutableList<String>> entry : matchingPaths.entrySet()) {
			if (longestMatchingSuffixPathsCollector.collectPath(entry.getKey(), entry.getValue())) {
				// Already found a longest match -- no need to check the remaining, shorter matches
				break;
			}
		}
		return longestMatchingSuffixPathsCollector.getLookupResult(path);
	}

	@Override
	public Optional<String> lookupBestPath(String pathFromReport) {
		return lookupBestPath(pathFromReport, null);
	}

	@Override
	public Optional<String> lookupBestPath(String pathFromReport,
			@Nullable IPathMatchingPlausibilityCheck plausibilityCheck) {

		// ConcurrentHashMap rejects null keys, so a null pathFromReport throws here rather than
		// reaching lookupPath's null check.
		return lookupPathBestMatchCache.computeIfAbsent(pathFromReport,
				s -> lookupBestPathAtomic(s, plausibilityCheck));
	}

	private Optional<String> lookupBestPathAtomic(String pathFromReport,
			@Nullable IPathMatchingPlausibilityCheck plausibilityCheck) {

		Optional<String> value = Optional.empty();
		Optional<Pair<String, ImmutableList<String>>> lookupResultOptional = lookupPath(pathFromReport);
		if (lookupResultOptional.isPresent()) {
			// Only a present lookup result is scored; an empty list inside the result also yields
			// Optional.empty().
			value = PathLookupUtils.determinePlausibleAndHighestScoringMatch(pathFromReport, lookupResultOptional
					.get(), plausibilityCheck, pathSuffixSizeRatioThreshold);
		}

		return value;
	}

	@Override
	public ImmutableList<String> lookupAllPaths(String pathFromReport) {
		return this.lookupAllPathsCache.computeIfAbsent(pathFromReport, this::lookupAllPathsAtomic);
	}

	private ImmutableList<String> lookupAllPathsAtomic(String pathFromReport) {
		Optional<Pair<String, ImmutableList<String>>> lookupResultOptional = lookupPath(pathFromReport);
		if (lookupResultOptional.isEmpty()) {
			return ImmutableList.of();
		}
		// Returns every candidate of the longest suffix match without scoring or plausibility
		// filtering.
		return lookupResultOptional.get().getSecond();
	}
}
