package com.melnevo.index.code_change;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maintains the clone pool per branch and provides means to delete or insert regions.
 */
public class MatchRegionCloneStore {

	/** Name of the index. */
	public static final String INDEX_NAME = "match-region-clones";
	/**
	 * Joins the branch and parent branch into the key prefix, so a branch name that contains this
	 * sequence could make two different branch pairs yield the same prefix.
	 */
	private static final String KEY_SEPARATOR = "-_##-##_-";

	/**
	 * Largest starting error a candidate may have to be tracked. The error is the frequency
	 * difference plus the expected frequencies of all earlier statements it missed, so a candidate
	 * first seen late in the region is never tracked.
	 */
	private static final int MAX_DISTANCE_THRESHOLD = 4;

	/**
	 * Key is the branch prefix plus the hex statement hash. Each value list is kept sorted by
	 * qualified region id so that binary search works on it, and no key ever maps to an empty
	 * list.
	 */
	private final Map<String, List<RegionWithFrequency>> regionsStore = new HashMap<>();

	/**
	 * Inserts the given regions to the clone store. This method inserts all
	 * normalized statements of the methods as individual statements into the
	 * table and does not compute the whole method hash (this is done by the
	 * clone detection).
	 */
	public void insertRegions(String branch, String parentBranch, List<MatchRegion> regions) {
		// Checks every region before anything is written, so an empty region fails the whole batch
		// and leaves the store unchanged.
		Preconditions.checkState(regions.stream().allMatch(MatchRegion::hasContent), "All added regions must have content!");
		List<IndexAccessor> indexAccessors = CollectionUtils.map(regions,
				region -> new IndexAccessor(branch, parentBranch, region));

		// distinct() only removes duplicates within one region. Two regions that share a statement
		// both add the same key, and zipAsMap has to cope with that.
		List<String> keys = indexAccessors.stream()
				.flatMap(indexAccessor -> indexAccessor.keysToLoad.stream().distinct()).collect(Collectors.toList());
		// Shared by all regions in the batch. extendFrequencyCache writes updated lists back into
		// it, so a later region sharing a statement extends the list the earlier region already
		// changed.
		Map<String, List<RegionWithFrequency>> regionFrequencyCache = loadValuesAsMap(keys);
		PairList<String, List<RegionWithFrequency>> allKeysAndValues = new PairList<>();
		// put new region frequencies into every cache entry of the given region
		for (IndexAccessor indexAccessor : indexAccessors) {
			// The same key can show up once per region that changes it. Since all of them hold the
			// same list object, the last put still writes the combined list.
			allKeysAndValues.addAll(indexAccessor.extendFrequencyCache(regionFrequencyCache));
		}

		allKeysAndValues.forEach(regionsStore::put);
	}

	/**
	 * Loads the regions with their frequencies from the store. Returns a list in which every entry corresponds to an
	 * entry in keysToLoad.
	 */
	private List<List<RegionWithFrequency>> loadValues(List<String> keysToLoad) {
		// Keys with no entry map to null, and positions line up with keysToLoad.
		return keysToLoad.stream().map(regionsStore::get).toList();
	}

	/**
	 * Loads the regions with their frequencies from the store. Returns a map (more convenient for most use cases)
	 */
	private Map<String, List<RegionWithFrequency>> loadValuesAsMap(List<String> keysToLoad) {
		List<List<RegionWithFrequency>> regionsWithFrequencies = loadValues(keysToLoad);
		// Null values stay in the map for keys that are not stored yet.
		return CollectionUtils.zipAsMap(keysToLoad, regionsWithFrequencies);
	}

	/**
	 * Removes the given region from the store.
	 */
	public void removeRegion(String branch, String parentBranch, MatchRegion region) {
		Preconditions.checkState(region.hasContent(), "Region must have content!");
		// Only entries of this region under this branch pair are touched. Regions with the same
		// statements stay in place.
		new IndexAccessor(branch, parentBranch, region).remove();
	}

	/**
	 * Returns the qualified name of the region that is most similar to the given
	 * region as defined by {@link PenaltyCalculator}. Returns {@code null} if no suitable region is found.
	 */
	public String getBestMatchingRegionName(String branch, String parentBranch, MatchRegion region,
			Map<String, MatchRegion> oldRegionsByQualifiedId) {
		// A region with no content could never match, so it is rejected rather than returning
		// null.
		Preconditions.checkState(region.hasContent(), "Region must have content!");
		IndexAccessor indexAccessor = new IndexAccessor(branch, parentBranch, region);
		return indexAccessor.getBestMatchingRegionName(oldRegionsByQualifiedId);
	}

	/**
	 * Entries in the store map a statement hash to the regions containing that statement.
	 * For any given region, an entry is generated for every statement of the region,
	 * where each entry corresponds to the statement and contains the name of the region.
	 */
	private class IndexAccessor {

		/**
		 * Kept so the lookup keys can be rebuilt later. The first five fields also feed the
		 * tie-break in selectBestCandidate.
		 */
		private final String branch;
		private final String parentBranch;
		private final int startOffset;
		private final int endOffset;
		private final String simpleName;

		// statement hashes with their frequencies
		private final CounterSet<Long> statementHashFrequencies;

		// a list of the statement hashes
		private final List<Long> statementHashes;

		// keys needed to access all entries corresponding to the statements in this region
		private final List<String> keysToLoad;

		// The name of the region in question.
		private final String qualifiedId;

		/**
		 * statementHashes, keysToLoad and the later value lists are index-aligned, so the i-th key
		 * belongs to the i-th hash.
		 */
		private IndexAccessor(String branch, String parentBranch, MatchRegion region) {
			this.branch = branch;
			this.parentBranch = parentBranch;
			this.simpleName = region.getSimpleName();
			this.statementHashFrequencies = region.getContent().getStatementHashes();
			this.startOffset = region.getStart();
			this.endOffset = region.getEnd();
			// Copied into a list to fix one order of the hash keys, which every parallel list then
			// follows.
			this.statementHashes = new ArrayList<>(statementHashFrequencies.getKeys());
			this.keysToLoad = getKeysToLoad(branch, parentBranch, statementHashes);
			this.qualifiedId = region.getQualifiedId();
		}

		/**
		 * Sets the region with its corresponding statement frequency in the store.
		 * If an entry for the combination of region and statement already exists,
		 * it is overwritten.
		 */
		private static boolean setRegionWithFrequency(RegionWithFrequency newRegionWithFrequency,
				List<RegionWithFrequency> regionsWithFrequencies) {
			// This needs the list sorted by qualifiedRegionId. RegionWithFrequency compares by id
			// alone, so a match here is the same region whatever its frequency.
			int index = Collections.binarySearch(regionsWithFrequencies, newRegionWithFrequency);
			if (index >= 0) {
				RegionWithFrequency oldRegionWithFrequency = regionsWithFrequencies.set(index,
						newRegionWithFrequency);
				// return whether there is a change in frequency
				return newRegionWithFrequency.statementFrequency != oldRegionWithFrequency.statementFrequency;
			} else {
				// binarySearch returns -(insertionPoint) - 1 when not found. For example, -3 means
				// insert at index 2, which keeps the list sorted.
				int insertionPoint = -index - 1;
				regionsWithFrequencies.add(insertionPoint, newRegionWithFrequency);
				return true;
			}
		}

		/** Returns so called branch prefix (see keys to load). */
		private static String buildBranchPrefix(String branch, String parentBranch) {
			return makeKey(branch, parentBranch);
		}

		/**
		 * For example, hash 255 under prefix P gives the key P + "ff".
		 */
		private static List<String> getKeysToLoad(String branch, String parentBranch, List<Long> statementHashes) {
			String branchPrefix = buildBranchPrefix(branch, parentBranch);
			return CollectionUtils.map(statementHashes,
					statementHash -> branchPrefix + Long.toHexString(statementHash));
		}

		/**
		 * Inserts the region into the regions cache for each known statement hash of the region.
		 * Returns the keys that were added to the region frequency cache that should be added to the store.
		 */
		private PairList<String, List<RegionWithFrequency>> extendFrequencyCache(
				Map<String, List<RegionWithFrequency>> regionFrequencyCache) {
			PairList<String, List<RegionWithFrequency>> newKeysAndValues = new PairList<>(keysToLoad.size());

			// The cache may already hold lists changed by earlier regions of the same batch, and
			// those are extended here rather than reloaded.
			List<List<RegionWithFrequency>> values = CollectionUtils.map(keysToLoad, regionFrequencyCache::get);
			for (int i = 0; i < statementHashes.size(); i++) {
				Long statementHash = statementHashes.get(i);
				String key = keysToLoad.get(i);

				int statementFrequency = statementHashFrequencies.getValue(statementHash);

				List<RegionWithFrequency> regionsWithFrequencies = values.get(i);
				if (regionsWithFrequencies == null) {
					// A new list only goes into the cache and the store if setRegionWithFrequency
					// reports a change, which is always true for an insert.
					regionsWithFrequencies = new ArrayList<>();
				}

				RegionWithFrequency regionWithFrequency = new RegionWithFrequency(qualifiedId,
						statementFrequency);
				// Unchanged lists are left out of the write-back, so re-inserting a region with
				// the same frequencies writes nothing.
				if (setRegionWithFrequency(regionWithFrequency, regionsWithFrequencies)) {
					newKeysAndValues.add(key, regionsWithFrequencies);
					regionFrequencyCache.put(key, regionsWithFrequencies);
				}
			}
			return newKeysAndValues;
		}

		/**
		 * Removes the entries associated with the specified region.
		 */
		private void remove() {
			List<String> keysToRemove = new ArrayList<>();
			PairList<String, List<RegionWithFrequency>> newKeysAndValues = new PairList<>(keysToLoad.size());
			// The lists are changed in place and then written back, since the store map hands out
			// its own list objects.
			List<List<RegionWithFrequency>> values = loadValues(keysToLoad);
			for (int i = 0; i < statementHashes.size(); i++) {
				// Retrieve regions and their frequencies based on the statement hash
				List<RegionWithFrequency> newRegionsWithFrequencies = values.get(i);
				if (newRegionsWithFrequencies != null) {
					String key = keysToLoad.get(i);
					int index = Collections.binarySearch(newRegionsWithFrequencies,
							new RegionWithFrequency(qualifiedId, 0));
					if (index >= 0) {
						newRegionsWithFrequencies.remove(index);
						if (newRegionsWithFrequencies.isEmpty()) {
							// Emptied keys are removed rather than stored as empty lists, which
							// keeps null the only marker for "no regions".
							keysToRemove.add(key);
						} else {
							newKeysAndValues.add(key, newRegionsWithFrequencies);
						}
					}
				}
			}

			newKeysAndValues.forEach(regionsStore::put);
			keysToRemove.forEach(regionsStore::remove);
		}

		/**
		 * Finds the best matching region in the stored index based on the region linked to this IndexAccessor.
		 *
		 * @return Returns the qualified id of the best matching region or null if no suitable match exists.
		 */
		private @Nullable String getBestMatchingRegionName(Map<String, MatchRegion> oldRegionsByQualifiedId) {
			// get region candidates and their statement hashes from the store
			List<List<RegionWithFrequency>> values = loadValues(getKeysToLoad(branch, parentBranch, statementHashes));

			// One fresh calculator is used per lookup, because it holds state for each candidate.
			PenaltyCalculator penaltyCalculator = new PenaltyCalculator();

			// for every hash (aka. statement) iterate over the corresponding region candidates
			// and assess
			int accumulatedPenalty = 0;
			for (int i = 0; i < statementHashes.size(); i++) {
				// Retrieve expected frequency based on current statement hash
				Long statementHashKey = statementHashes.get(i);

				// Update the expected frequency
				int expectedFrequency = statementHashFrequencies.getValue(statementHashKey);

				// update the parameters of the penalty calculator
				penaltyCalculator.setParameters(expectedFrequency, accumulatedPenalty);
				// Added after setParameters, so the value passed in is the sum of the expected
				// frequencies of the earlier statements only. For frequencies 2, 1, 3 the
				// calculator sees 0, 2, 3. A candidate first met at the third statement starts
				// with an error of at least 3.
				accumulatedPenalty += expectedFrequency;

				// Retrieve regions and their frequencies based on the statement hash
				List<RegionWithFrequency> newRegionsWithFrequencies = values.get(i);
				if (newRegionsWithFrequencies != null) {
					// Update penalty for the encountered clones
					newRegionsWithFrequencies.forEach(penaltyCalculator::consume);
				}
				// Runs for every statement, including ones with no stored regions, so tracked
				// candidates are charged for every statement they miss.
				penaltyCalculator.updatePenaltiesAndReset();
			}

			// update penalties for the remaining clones
			penaltyCalculator.incrementPenalties();

			// create list with the names of the regions with the lowest penalty
			List<String> bestMatchingOldRegions =
					penaltyCalculator.getBestValidMatches(statementHashFrequencies.getKeys().size());

			// The threshold uses the number of distinct statement shapes, not the total frequency.
			return selectBestCandidate(oldRegionsByQualifiedId, bestMatchingOldRegions);
		}

		/**
		 * Selects the best matching candidate from the list of possible candidates.
		 * The best candidate is determined based on various criteria such as similarity to the start offset,
		 * end offset, and simple name of the old region.
		 *
		 * @param oldRegionsByQualifiedId    A map of old regions keyed by their qualified IDs.
		 * @param bestMatchingOldRegions     A list of qualified IDs of possible best-matching old regions.
		 * @return The qualified ID of the best candidate or null if no suitable candidate is found.
		 */
		private @Nullable String selectBestCandidate(Map<String, MatchRegion> oldRegionsByQualifiedId,
				List<String> bestMatchingOldRegions) {
			// A single candidate is returned even if it is not in oldRegionsByQualifiedId.
			if (bestMatchingOldRegions.size() == 1) {
				return bestMatchingOldRegions.get(0);
			}

			String bestMatchingOldRegion = null;
			// Starting at 0 with a strict comparison means a candidate needs at least one matching
			// trait. When several match equally, the first in list order wins. When none match,
			// the result is null.
			int bestCandidateValue = 0;
			for (String possibleBest : bestMatchingOldRegions) {
				int currentCandidateValue = 0;
				MatchRegion oldRegion = oldRegionsByQualifiedId.get(possibleBest);
				if (oldRegion == null) {
					continue;
				}

				if (oldRegion.getStart() == this.startOffset && oldRegion.getEnd() == this.endOffset) {
					currentCandidateValue++;
				}
				if (oldRegion.getSimpleName().equalsIgnoreCase(this.simpleName)) {
					currentCandidateValue++;
				}

				if (currentCandidateValue > bestCandidateValue) {
					bestCandidateValue = currentCandidateValue;
					bestMatchingOldRegion = possibleBest;
				}
			}
			return bestMatchingOldRegion;
		}

	}

	private static String makeKey(String branchName, String dataSpecificKey) {
		return branchName + KEY_SEPARATOR + dataSpecificKey;
	}

	/**
	 * Holds a region id and an int (representing frequencies).
	 */
	private record RegionWithFrequency(String qualifiedRegionId, int statementFrequency)
			implements Serializable, Comparable<RegionWithFrequency> {

		private static final long serialVersionUID = 1L;

		/**
		 * Compares two {@link RegionWithFrequency} objects based on their qualifiedRegionId attribute.
		 */
		@Override
		public int compareTo(RegionWithFrequency other) {
			// Ordering and equality in binary search depend only on the id, which lets one id
			// stand for any frequency.
			return qualifiedRegionId.compareTo(other.qualifiedRegionId);
		}
	}

	/**
	 * Contains all necessary data structures to calculate the penalty values for a searched region.
	 * A clone candidate is tracked once it is visited with a small enough initial error. For every
	 * statement in which a tracked clone is not visited, the expected frequency of that statement is
	 * accumulated and added to the clone's penalty when it is visited again or after all statements
	 * were assessed.
	 * The values of the clones encode their similarity, whereby the more similar the clone is, the lower is the score.
	 */
	private static class PenaltyCalculator {

		/**
		 * Contains the penalty for each clone. Whenever a tracked clone is found, the penalty accumulated
		 * since its last visit is added.
		 */
		private final CounterSet<String> penalty = new CounterSet<>();

		private int expectedFrequency;
		private int accumulatedPenalty;

		/**
		 * Saves the current accumulated penalty per clones (at the moment a statement is observed).
		 * Whenever a clone is found, the accumulated penalty should be reset (and consequently,
		 * for all not found clones, this penalty should be reincremented when the statement is no longer visited by the clones).
		 */
		private final Map<String, Integer> accumulatedPenaltyPerCloneCandidate = new HashMap<>();

		private final Map<String, Boolean> callFlagPerCloneCandidate = new HashMap<>();

		public void setParameters(int expectedFrequency, int accumulatedPenalty) {
			this.expectedFrequency = expectedFrequency;
			this.accumulatedPenalty = accumulatedPenalty;
		}

		public void consume(RegionWithFrequency regionWithFrequency) {
			String name = regionWithFrequency.qualifiedRegionId;
			// For example, a stored frequency of 1 against an expected 3 gives an error of 2.
			int error = Math.abs(regionWithFrequency.statementFrequency - expectedFrequency);
			if (penalty.contains(name)) {
				// clone visited, and already tracked: add the accumulated penalty and reset it
				penalty.inc(name, accumulatedPenaltyPerCloneCandidate.get(name));
				accumulatedPenaltyPerCloneCandidate.put(name, 0);
				callFlagPerCloneCandidate.put(name, true);
			} else {
				// clone visited and not yet tracked
				// start new clone candidate with the error and start penalty

				error += accumulatedPenalty;
				// For example, an error of 1 plus an accumulated penalty of 4 is 5, which is over
				// the threshold, so the candidate stays untracked and may be tried again at a
				// later statement.
				if (error <= MAX_DISTANCE_THRESHOLD) {
					penalty.inc(name, error);
					accumulatedPenaltyPerCloneCandidate.put(name, 0);
					callFlagPerCloneCandidate.put(name, true);
				}
			}
		}

		public List<String> getBestValidMatches(int regionStatementCount) {
			var bestNames = new ArrayList<String>();

			// we say one missed clone suffices to say whether a region is cloned -> difference of 1
			// if length is long, the difference of the border is never reached and we use length/2
			int penaltyThreshold;
			// For example, with 1 statement the threshold is 1, so only a perfect score of 0
			// passes. With 7 statements it is 3, so the best penalty must be at most 2.
			if (regionStatementCount < 2) {
				penaltyThreshold = 1;
			} else {
				penaltyThreshold = regionStatementCount / 2;
			}

			List<String> keysByPenaltyAscending = penalty.getKeysByValueAscending();
			if (keysByPenaltyAscending.isEmpty()) {
				return bestNames;
			}

			int bestPenalty = penalty.getValue(keysByPenaltyAscending.get(0));
			if (bestPenalty >= penaltyThreshold) {
				return bestNames;
			}

			// Returns every candidate tied at the lowest penalty, in ascending order.
			for (String key : keysByPenaltyAscending) {
				if (penalty.getValue(key) > bestPenalty) {
					break;
				}
				bestNames.add(key);
			}

			return bestNames;
		}

		/**
		 * Adds the penalty for statements missed after a candidate's last visit. Candidates seen
		 * at the last statement were reset to 0 and gain nothing.
		 */
		public void incrementPenalties() {
			// there are two cases:
			// the clone was found: in this case, accumulated penalty is reset and only the counterpart should be considered
			// the clone was not found: in this case the accumulated penalty should be added to this clone
			accumulatedPenaltyPerCloneCandidate.keySet()
					.forEach(clone -> penalty.inc(clone, accumulatedPenaltyPerCloneCandidate.get(clone)));
		}

		/**
		 * This must run once after each statement's consume calls. The flags are then cleared, so
		 * they only describe the current statement.
		 */
		public void updatePenaltiesAndReset() {
			// increment the accumulated penalties of all clones that were not called
			callFlagPerCloneCandidate.entrySet()
					.forEach(entry -> {
						// this clone was not called for the current statement
						if (!entry.getValue()) {
							accumulatedPenaltyPerCloneCandidate.put(entry.getKey(),
									accumulatedPenaltyPerCloneCandidate.get(entry.getKey()) + expectedFrequency);
						}
						// reset the call flag
						entry.setValue(false);
					});
		}
	}
}
