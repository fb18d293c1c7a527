package com.melnevo.index.code_change;

import com.google.common.collect.Iterables;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

class RegionMatcher {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Only log if content-hash matching takes longer than this, so that normal operation stays quiet and only
	 * pathological cases (e.g. a degenerate bucket) produce noise.
	 */
	private static final Duration CONTENT_HASH_MATCHING_LOG_THRESHOLD = Duration.ofSeconds(1);

	/**
	 * Maximum number of example paths included in the content-hash matching slowness log, to keep the message bounded
	 * even if a bucket contains very many regions.
	 */
	private static final int SAMPLE_PATHS_PER_BUCKET = 10;

	/** Temporary data structure for matching. */
	private final MethodRegionMatching methodMatching;

	public RegionMatcher(MethodRegionMatching methodMatching) {
		this.methodMatching = methodMatching;
	}

	/**
	 * Tries to find matches between new and old regions.
	 */
	public void performMatching(MatchRegionCloneStore matchRegionCloneStore, String currentBranch,
								String parentBranch) throws StorageException {
		// Order matters: each stage only considers regions left unmatched by the earlier ones, so
		// the stricter criteria (qualified ID, then content hash) claim pairs before the fuzzier
		// similarity and simple-name stages can.
		matchRegionsByQualifiedID();
		matchRegionsByContentHash();
		matchRegionsBySimilarity(matchRegionCloneStore, currentBranch, parentBranch);
		matchRegionsByQualifiedSimpleName();
	}

	private void matchRegionsByQualifiedID() {
		// If two unmatched new regions share a qualified ID, the later one in newRegions
		// overwrites the earlier one in this map, so only the last one can be matched here.
		Map<String, MatchRegion> newRegionsByQualifiedId = new HashMap<>();
		Map<String, MatchRegion> newRegionsByQualifiedOriginId = new HashMap<>();

		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}
			newRegionsByQualifiedId.put(newRegion.getQualifiedId(), newRegion);
			if (newRegion.hasOriginInformation()) {
				newRegionsByQualifiedOriginId.put(newRegion.getOriginQualifiedId(), newRegion);
			}
		}

		// match old based on new
		for (MatchRegion oldRegion : methodMatching.oldRegions) {
			matchOldRegion(oldRegion, newRegionsByQualifiedId, newRegionsByQualifiedOriginId);
		}
	}

	private static void matchOldRegion(MatchRegion oldRegion, Map<String, MatchRegion> newRegionsByQualifiedId,
									   Map<String, MatchRegion> newRegionsByQualifiedOriginId) {
		if (oldRegion == null || oldRegion.isMatched()) {
			return;
		}
		if (matchRegion(newRegionsByQualifiedId, oldRegion, MatchRegion::getQualifiedId)) return;
		// The origin map is keyed by each new region's origin qualified ID, but the lookup still
		// uses the old region's current qualified ID, which finds new regions whose recorded
		// origin equals the old region's ID.
		matchRegion(newRegionsByQualifiedOriginId, oldRegion, MatchRegion::getQualifiedId);
	}

	private static boolean matchRegion(Map<String, MatchRegion> newRegionsByProperty,
									   MatchRegion region, Function<MatchRegion, String> propertyFunction) {
		MatchRegion potentialMatch = newRegionsByProperty.get(propertyFunction.apply(region));
		// shouldMatch rejects a candidate that another old region has already claimed, so one new
		// region is never matched twice within this loop.
		if (shouldMatch(region, potentialMatch)) {
			region.match(potentialMatch);
			return true;
		}
		return false;
	}

	private void matchRegionsByQualifiedSimpleName() {
		SetMap<String, MatchRegion> newRegionsByName = new SetMap<>();

		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}
			newRegionsByName.add(newRegion.getQualifiedSimpleName(), newRegion);
		}

		// match old based on new
		for (MatchRegion oldRegion : methodMatching.oldRegions) {
			if (oldRegion == null || oldRegion.isMatched()) {
				continue;
			}
			matchRegionByQualifiedSimpleName(newRegionsByName, oldRegion);
		}
	}

	private static void matchRegionByQualifiedSimpleName(
			SetMap<String, MatchRegion> newRegionsByQualifiedSimpleName,
			MatchRegion region) {
		Set<MatchRegion> potentialMatches = newRegionsByQualifiedSimpleName.getCollectionOrEmpty(
				region.getQualifiedSimpleName());
		// A simple name is only trusted when it is unambiguous; with two or more candidates, no
		// match is made rather than guessing.
		if (potentialMatches.size() != 1) {
			return; // there aren't any or too many potential matches
		}
		MatchRegion potentialMatch = Iterables.getOnlyElement(potentialMatches);
		if (shouldMatch(region, potentialMatch)) {
			region.match(potentialMatch);
		}
	}

	private void matchRegionsByContentHash() {
		Instant start = DateTimeUtils.now();
		// going from ContentHash --> Region(s)

		// This is super expensive. We only need it for regions that need to be matched (ContentHash is ambiguous
		// or qualifiedId is longer there). Therefore, we construct this only for contentHashes where the map would bring any improvement
		// List<MatchRegion> are the new regions associated with contentHash
		// Otherwise for a new contentHash we only insert into newRegionsByContentHash, as this results in the map bring an improvement.
		// Only when a second new region comes we construct the map containing qualifiedID mapped to region, containing both regions.
		// if later new regions arrive for a contentHash, we only put them into the inner map. If we have an old region we can then
		// get the possible matches, and if we construct the map we use it.

		Map<String, List<MatchRegion>> newRegionsByContentHash = new HashMap<>();
		Map<String, Map<String, MatchRegion>> newRegionsByContentHashAndId = new HashMap<>();

		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}

			String contentHash = newRegion.getContentHash();
			List<MatchRegion> bucket = newRegionsByContentHash.computeIfAbsent(contentHash, s -> new ArrayList<>());
			bucket.add(newRegion);

			// The ID map for a bucket is only built once a second region arrives. Example: three
			// regions with hash h give a list of 3 and a map of up to 3 entries, while
			// single-region hashes never get a map. putIfAbsent keeps the first region for a
			// duplicate ID.
			if (bucket.size() == 2) {
				Map<String, MatchRegion> byId = new HashMap<>();
				byId.put(bucket.getFirst().getId(), bucket.getFirst());
				byId.putIfAbsent(newRegion.getId(), newRegion);
				newRegionsByContentHashAndId.put(contentHash, byId);
			} else if (bucket.size() > 2) {
				newRegionsByContentHashAndId.get(contentHash).putIfAbsent(newRegion.getId(), newRegion);
			}
		}

		// Track hot spots so that a degenerate ContentHash bucket cannot make this step blow up quadratically without
		// us ever noticing.
		int fallbackInvocations = 0;
		long fallbackWorkUnits = 0;

		// iterate over old regions to find matches in newRegions
		for (MatchRegion oldRegion : methodMatching.oldRegions) {
			// Unlike the other stages, this loop has no null check on old regions, so a null entry
			// in oldRegions fails here.
			if (oldRegion.isMatched()) {
				continue;
			}
			List<MatchRegion> potentialMatches = newRegionsByContentHash.get(oldRegion.getContentHash());
			if (potentialMatches == null) {
				continue; // no content hash equality
			}
			// Hashes with a single new region have no ID map, and Map.of() stands in, so the
			// lookup in pickBestMatch returns null instead of throwing.
			Map<String, MatchRegion> byIdForBucket =
					newRegionsByContentHashAndId.getOrDefault(oldRegion.getContentHash(), Map.of());
			// The condition mirrors pickBestMatch: only an ambiguous bucket with no exact ID hit
			// falls through to the edit-distance scan. Each such scan costs about one distance
			// computation per bucket entry.
			if (potentialMatches.size() > 1 && byIdForBucket.get(oldRegion.getId()) == null) {
				// The cheap-path miss that goes through the edit-distance fallback that we want to monitor.
				fallbackInvocations++;
				fallbackWorkUnits += potentialMatches.size();
			}
			// we use the new map when it was constructed or use List otherwise
			pickBestMatch(oldRegion, potentialMatches, byIdForBucket)
					.filter(match -> shouldMatch(oldRegion, match))
					.ifPresent(oldRegion::match);
		}

		Duration elapsed = Duration.between(start, DateTimeUtils.now());
		// Timing covers both the bucketing and the matching loop; the summary is only built when
		// the threshold is exceeded, so the normal path pays nothing for it.
		if (elapsed.compareTo(CONTENT_HASH_MATCHING_LOG_THRESHOLD) > 0) {
			logSlowContentHashMatching(elapsed, newRegionsByContentHash, fallbackInvocations, fallbackWorkUnits);
		}
	}

	/** Logs a compact diagnostic summary for a content-hash region matching step that exceeded the time threshold. */
	private void logSlowContentHashMatching(Duration elapsed,
											Map<String, List<MatchRegion>> newRegionsByContentHash,
											int fallbackInvocations, long fallbackWorkUnits) {
		int maxBucketSize = 0;
		Set<String> largestBucketPaths = Collections.emptySet();
		for (List<MatchRegion> bucket : newRegionsByContentHash.values()) {
			// Strictly greater means the first bucket seen with the maximum size wins ties, and
			// HashMap iteration order decides which one that is.
			if (bucket.size() > maxBucketSize) {
				maxBucketSize = bucket.size();
				largestBucketPaths = bucket.stream()
						.map(MatchRegion::getUniformPath)
						.distinct()
						.limit(SAMPLE_PATHS_PER_BUCKET)
						.collect(Collectors.toCollection(LinkedHashSet::new));
			}
		}
		LOGGER.info("Slow content-hash region matching took {}ms " +
						"(newRegions={}, oldRegions={}, fallbackInvocations={}, fallbackWorkUnits={}, " +
						"maxBucketSize={}, sampleLargestBucketPaths={}).",
				elapsed.toMillis(), methodMatching.newRegions.size(), methodMatching.oldRegions.size(),
				fallbackInvocations, fallbackWorkUnits,
				maxBucketSize, largestBucketPaths);
	}

	private static Optional<MatchRegion> pickBestMatch(MatchRegion oldRegion,
													   List<MatchRegion> potentialMatches,
													   Map<String, MatchRegion> potentialMatchesById) {
		if (potentialMatches.size() == 1) {
			// no ambiguity
			return Optional.of(potentialMatches.getFirst());
		}
		// try further distinguishing regions by their IDs
		MatchRegion exactIdMatch = potentialMatchesById.get(oldRegion.getId());
		if (exactIdMatch != null) {
			return Optional.of(exactIdMatch);
		}
		// This can return a candidate that is already matched; the caller's shouldMatch filter
		// then drops it without trying the next best candidate.
		return determineBestMatchByIdEditDistance(oldRegion, potentialMatches);
	}

	/**
	 * Searches for candidate with the lowest edit distance to oldRegion.
	 */
	private static Optional<MatchRegion> determineBestMatchByIdEditDistance(MatchRegion oldRegion,
																			List<MatchRegion> potentialMatches) {
		MatchRegion potentialMatch = null;
		int bestDistance = Integer.MAX_VALUE;

		String oldId = oldRegion.getId();
		int oldIdLength = oldId.length();

		for (MatchRegion newRegion : potentialMatches) {
			String newId = newRegion.getId();
			// The length difference is a lower bound on edit distance, so a candidate whose length
			// differs by at least the current best cannot improve and is skipped without computing
			// the distance. Ties keep the earlier candidate.
			if (Math.abs(newId.length() - oldIdLength) >= bestDistance) {
				continue;
			}

			int editDistance = StringUtils.editDistance(oldId, newId);
			if (editDistance < bestDistance) {
				potentialMatch = newRegion;
				bestDistance = editDistance;
			}
		}
		return Optional.ofNullable(potentialMatch);
	}

	private void matchRegionsBySimilarity(MatchRegionCloneStore matchRegionCloneStore, String currentBranch,
										  String parentBranch) {
		// If every new region is already matched, there is no point writing old regions to the
		// clone store.
		if (methodMatching.newRegions.stream().allMatch(MatchRegion::isMatched)) {
			return; // nothing to do
		}

		List<MatchRegion> unmatchedOldRegions =
				methodMatching.oldRegions.stream().filter(oldRegion -> !oldRegion.isMatched() && oldRegion.hasContent())
						.collect(Collectors.toList());
		if (unmatchedOldRegions.isEmpty()) {
			return; // nothing to do
		}

		Map<String, MatchRegion> oldRegionsByQualifiedId = new HashMap<>();
		for (MatchRegion oldRegion : unmatchedOldRegions) {
			oldRegionsByQualifiedId.put(oldRegion.getQualifiedId(), oldRegion);
		}

		// Insert, query and delete must run in this order: the store has to hold the unmatched old
		// regions before queries, and only matched ones are removed afterwards, so unmatched ones
		// stay in the store.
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

			String oldRegionName =
					matchRegionCloneStore.getBestMatchingRegionName(currentBranch, parentBranch, newRegion,
							oldRegionsByQualifiedId);
			if (oldRegionName == null) {
				continue; // no candidate region
			}
			MatchRegion potentialMatch = oldRegionsByQualifiedId.get(oldRegionName);
			// The direction is reversed here (new.match(old)), but shouldMatch checks the old
			// region's matched state, so an old region already taken by an earlier new region is
			// skipped.
			if (shouldMatch(newRegion, potentialMatch)) {
				newRegion.match(potentialMatch);
			}
		}
	}

	private static void deleteMatchedRegions(MatchRegionCloneStore matchRegionCloneStore, String currentBranch,
											 String parentBranch, List<MatchRegion> regions) {
		for (MatchRegion region : regions) {
			if (region.isMatched()) {
				matchRegionCloneStore.removeRegion(currentBranch, parentBranch, region);
			}
		}
	}

	/**
	 * Matches require the same language and the same kind, so a method region never pairs with a
	 * non-method region.
	 */
	private static boolean shouldMatch(MatchRegion region, MatchRegion potentialMatch) {
		return potentialMatch != null && !potentialMatch.isMatched() &&
				region.getLanguage() == potentialMatch.getLanguage() &&
				(region instanceof MethodMatchRegion) == (potentialMatch instanceof MethodMatchRegion);
	}

}
