package com.melnevo.index.code_change;

import com.google.common.collect.Iterables;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Matches old and new {@link MatchRegion}s.
 */
/* package */ class RegionMatcher {

	private final MethodRegionMatching methodMatching;

	public RegionMatcher(MethodRegionMatching methodMatching) {
		this.methodMatching = methodMatching;
	}

	/**
	 * Performs region matching.
	 * <p>
	 * Contained regions may be updated with their match. The given clone store is only used for the approximative
	 * matching.
	 */
	public void performMatching(MatchRegionCloneStore matchRegionCloneStore, String currentBranch, String parentBranch)
			throws StorageException {
		// The order goes from strict to loose. Matches found in earlier passes are never
		// reconsidered, because every pass skips regions that are already matched.
		matchRegionsByQualifiedName();
		matchRegionsByContentHash();
		matchRegionsBySimilarity(matchRegionCloneStore, currentBranch, parentBranch);
		matchRegionsByQualifiedSimpleName();
	}

	/** Matches all old regions that have the same ID or an original region with that ID. */
	private void matchRegionsByQualifiedName() {
		Map<String, MatchRegion> newRegionsByQualifiedId = new HashMap<>();
		Map<String, MatchRegion> newRegionsByQualifiedOriginId = new HashMap<>();
		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}
			// If two new regions share a qualified ID, the later one replaces the earlier one in
			// the map.
			newRegionsByQualifiedId.put(newRegion.getQualifiedId(), newRegion);

			if (newRegion.hasOriginInformation()) {
				newRegionsByQualifiedOriginId.put(newRegion.getOriginQualifiedId(), newRegion);
			}
		}

		for (MatchRegion oldRegion : methodMatching.oldRegions) {
			matchOldRegion(oldRegion, newRegionsByQualifiedId, newRegionsByQualifiedOriginId);
		}
	}

	private static void matchOldRegion(MatchRegion oldRegion, Map<String, MatchRegion> newRegionsByQualifiedId,
									   Map<String, MatchRegion> newRegionsByQualifiedOriginId) {
		if (oldRegion == null || oldRegion.isMatched()) {
			return;
		}

		if (matchRegion(newRegionsByQualifiedId, oldRegion, MatchRegion::getQualifiedId)) {
			return;
		}

		// The old region's own qualified ID is looked up among the new regions' origin IDs, which
		// finds regions that were moved or copied from it.
		matchRegion(newRegionsByQualifiedOriginId, oldRegion, MatchRegion::getQualifiedId);
	}

	/** Tries to match the given old region with a new region inside the given map. */
	private static boolean matchRegion(Map<String, MatchRegion> newRegionsByProperty, MatchRegion region,
									   Function<MatchRegion, String> propertyFunction) {
		MatchRegion potentialMatch = newRegionsByProperty.get(propertyFunction.apply(region));
		if (shouldMatch(region, potentialMatch)) {
			region.match(potentialMatch);
			return true;
		}
		return false;
	}

	/**
	 * Matches regions if there is only a single one with the same qualified simple name.
	 * <p>
	 * The qualified simple name is the simple name prefixed by the simple name of all parents.
	 */
	private void matchRegionsByQualifiedSimpleName() {
		SetMap<String, MatchRegion> newRegionsByName = new SetMap<>();
		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}
			newRegionsByName.add(newRegion.getQualifiedSimpleName(), newRegion);
		}
		for (MatchRegion oldRegion : methodMatching.oldRegions) {
			if (oldRegion == null || oldRegion.isMatched()) {
				continue;
			}

			matchRegionByQualifiedSimpleName(newRegionsByName, oldRegion);
		}
	}

	/** Tries to match the given old region with the single new region with the same qualified simple name. */
	private static void matchRegionByQualifiedSimpleName(SetMap<String, MatchRegion> newRegionsByQualifiedSimpleName,
														 MatchRegion region) {
		Set<MatchRegion> potentialMatches = newRegionsByQualifiedSimpleName
				.getCollectionOrEmpty(region.getQualifiedSimpleName());
		// A qualified simple name that is shared by several new regions is ambiguous and is
		// skipped, as is one with no candidate.
		if (potentialMatches.size() != 1) {
			return;
		}
		MatchRegion potentialMatch = Iterables.getOnlyElement(potentialMatches);

		if (shouldMatch(region, potentialMatch)) {
			region.match(potentialMatch);
		}
	}

	/**
	 * Matches old regions with the same content hash. If several new regions share the hash, the one with the most
	 * similar ID is chosen.
	 */
	private void matchRegionsByContentHash() {
		ListMap<String, MatchRegion> newRegionsByContentHash = new ListMap<>();
		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}
			newRegionsByContentHash.add(newRegion.getContentHash(), newRegion);
		}

		for (MatchRegion oldRegion : methodMatching.oldRegions) {
			if (oldRegion.isMatched()) {
				continue;
			}

			List<MatchRegion> potentialMatches = newRegionsByContentHash.getCollection(oldRegion.getContentHash());
			if (potentialMatches == null) {
				continue;
			}

			MatchRegion potentialMatch;
			if (potentialMatches.size() == 1) {
				potentialMatch = potentialMatches.iterator().next();
			} else {
				potentialMatch = determineBestMatchByIdEditDistance(oldRegion, potentialMatches);
			}

			if (shouldMatch(oldRegion, potentialMatch)) {
				oldRegion.match(potentialMatch);
			}
		}
	}

	/**
	 * Finds the MatchRegion with the smallest edit distance between IDs.
	 */
	private static MatchRegion determineBestMatchByIdEditDistance(MatchRegion oldRegion,
																  List<MatchRegion> potentialMatches) {
		MatchRegion potentialMatch = null;
		int bestDistance = Integer.MAX_VALUE;
		for (MatchRegion newRegion : potentialMatches) {
			int editDistance = StringUtils.editDistance(oldRegion.getId(), newRegion.getId());
			// A strict comparison is used, so on equal distances the first candidate in the list
			// wins.
			if (editDistance < bestDistance) {
				potentialMatch = newRegion;
				bestDistance = editDistance;
			}
		}
		return potentialMatch;
	}

	/** Matches old regions with a similar content using the given clone store. */
	private void matchRegionsBySimilarity(MatchRegionCloneStore matchRegionCloneStore, String currentBranch,
										  String parentBranch) {

		// Skips the clone store round trip when there is nothing to match.
		if (methodMatching.newRegions.stream().allMatch(MatchRegion::isMatched)) {
			return;
		}

		List<MatchRegion> unmatchedOldRegions = methodMatching.oldRegions.stream()
				.filter(oldRegion -> !oldRegion.isMatched() && oldRegion.hasContent()).collect(Collectors.toList());

		if (unmatchedOldRegions.isEmpty()) {
			// No old regions left to match against.
			return;
		}

		Map<String, MatchRegion> oldRegionsByQualifiedId = new HashMap<>();
		for (MatchRegion oldRegion : unmatchedOldRegions) {
			oldRegionsByQualifiedId.put(oldRegion.getQualifiedId(), oldRegion);
		}

		// We insert the whole set of old regions that are not yet used at once, not incrementally.
		matchRegionCloneStore.insertRegions(currentBranch, parentBranch, unmatchedOldRegions);
		processNewRegions(matchRegionCloneStore, currentBranch, parentBranch, oldRegionsByQualifiedId);
		deleteMatchedRegions(matchRegionCloneStore, currentBranch, parentBranch, unmatchedOldRegions);
	}

	private void processNewRegions(MatchRegionCloneStore matchRegionCloneStore, String currentBranch,
								   String parentBranch, Map<String, MatchRegion> oldRegionsByQualifiedId) {

		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}

			String oldRegionName = matchRegionCloneStore.getBestMatchingRegionName(currentBranch, parentBranch, newRegion,
					oldRegionsByQualifiedId);
			if (oldRegionName == null) {
				continue;
			}
			MatchRegion potentialMatch = oldRegionsByQualifiedId.get(oldRegionName);
			// The match here is started from the new region, unlike the other passes.
			if (shouldMatch(newRegion, potentialMatch)) {
				newRegion.match(potentialMatch);
			}
		}
	}

	/** Removes the matched regions from the clone store. */
	private static void deleteMatchedRegions(MatchRegionCloneStore matchRegionCloneStore, String currentBranch,
											 String parentBranch, List<MatchRegion> regions) {
		for (MatchRegion region : regions) {
			if (!region.isMatched()) {
				continue;
			}
			matchRegionCloneStore.removeRegion(currentBranch, parentBranch, region);
		}
	}

	/**
	 * A potential match should be carried out when it is non-null, not already matched, has the same language and when
	 * the element kind matches (in particular whether it is a Method match region or not).
	 */
	private static boolean shouldMatch(MatchRegion region, MatchRegion potentialMatch) {
		return potentialMatch != null && !potentialMatch.isMatched()
				&& region.getLanguage() == potentialMatch.getLanguage()
				&& region instanceof MethodMatchRegion == potentialMatch instanceof MethodMatchRegion;
	}
}
