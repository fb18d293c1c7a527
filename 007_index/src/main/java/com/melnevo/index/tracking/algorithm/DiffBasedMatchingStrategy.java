package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.cache4j.BasicCache;
import org.solmerio.lib.commons.cache4j.ICache;
import org.solmerio.lib.commons.cache4j.backend.ECachingStrategy;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;
import org.solmerio.lib.commons.factory.IParameterizedFactory;
import org.solmerio.lib.commons.region.FuzzyRegion;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A strategy that uses a diff between file versions to track findings across two file versions.
 */
public class DiffBasedMatchingStrategy extends TrackedFindingContextMatchingStrategyBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Sentinel cached when a diff exceeds the size limit; it differs from a null result, which
	 * means the file has no peer on the branch.
	 */
	private static final Pair<String, Diff.Delta<TrackedUnit>> NO_DIFF = new Pair<>(null, null);

	/** Cache for computed diffs, keyed by path and branch index. */
	private final ICache<Pair<String, Integer>, Pair<String, Diff.Delta<TrackedUnit>>, NeverThrownRuntimeException> diffCache;

	/** Map from path and branch index to the corresponding old finding. */
	private final Map<Pair<String, Integer>, TrackedFindingWithContext> oldFindingByPathAndBranch;

	public DiffBasedMatchingStrategy() {
		// The unlimited backend keeps every computed diff, so each path and branch pair is diffed
		// at most once for the lifetime of this strategy.
		diffCache = new BasicCache<>("diffCache", new DeltaCalculator(), ECachingStrategy.UNLIMITED.getBackend(0));
		// Synchronized because the cache's factory reads this map while the matching fills it.
		oldFindingByPathAndBranch = Collections.synchronizedMap(new HashMap<>());
	}

	/**
	 * Factory used to compute diffs. Used to realize caching.
	 */
	private final class DeltaCalculator implements
			IParameterizedFactory<Pair<String, Diff.Delta<TrackedUnit>>, Pair<String, Integer>, NeverThrownRuntimeException> {

		private static final int INITIAL_MAX_DIFF_SIZE = 10_000;
		private static final int MAX_DIFF_REDUCTION_FACTOR = 10;
		private static final int LOWEST_MAX_DIFF_SIZE = 100;
		private static final int MAX_DIFF_SIZE_HIT_LIMIT = 20;

		/** Maximum size of diff (see {@link #create}) */
		private int maxDiffSize = INITIAL_MAX_DIFF_SIZE;

		/**
		 * Paths of files where the diff size exceeded maxDiffSize.
		 */
		private final Set<String> maxDiffHitPaths = Collections.synchronizedSet(new HashSet<>());

		@Override
		public Pair<String, Diff.Delta<TrackedUnit>> create(Pair<String, Integer> oldPathAndBranch) {
			// Filled by fillOldFindingsMap before the cache is asked, so the finding for this key
			// is present when the diff is computed.
			TrackedFindingWithContext oldFinding = oldFindingByPathAndBranch.get(oldPathAndBranch);
			Integer parentBranchIndex = oldPathAndBranch.getSecond();

			// Find peer in the new commit on the same branch as the finding
			TrackedElement newElement = oldFinding.getPeerElementForBranch(parentBranchIndex);

			// the finding's file may have been deleted in the new version
			if (newElement == null) {
				return null;
			}

			TrackedElement oldElement = oldFinding.getElement();

			// The limit caps the work per diff; a result whose size reaches the limit is treated
			// as unusable rather than as a real delta.
			Diff.Delta<TrackedUnit> delta = Diff.computeDelta(oldElement.getUnits(), newElement.getUnits(),
					maxDiffSize);

			// If diff becomes too large, reduce maximal diff size.
			if (delta.getSize() >= maxDiffSize) {
				handleMaxDiffSizeHit(newElement);
				// The sentinel is cached too, so an oversized file is not diffed again and its
				// findings get no expected region.
				return NO_DIFF;
			}

			return new Pair<>(newElement.getUniformPath(), delta);
		}

		/** Handle the case that the maximal diff size was hit during the matching. */
		private void handleMaxDiffSizeHit(TrackedElement element) {
			// Once the limit is at or below 100 it is never reduced further and no more paths are
			// collected.
			if (maxDiffSize <= LOWEST_MAX_DIFF_SIZE) {
				return;
			}

			maxDiffHitPaths.add(element.getUniformPath());
			// After 20 distinct paths hit the limit, it drops tenfold, e.g. 10000 to 1000, and
			// counting starts again.
			if (maxDiffHitPaths.size() >= MAX_DIFF_SIZE_HIT_LIMIT) {
				LOGGER.error(
						"Maximal diff size of " + maxDiffSize + " hit too often during tracking. Reducing maximal "
								+ "diff size. Culprits "
								+ "(which might include generated code) are: " + StringUtils.concat(maxDiffHitPaths,
								", "));
				maxDiffSize = maxDiffSize / MAX_DIFF_REDUCTION_FACTOR;
				maxDiffHitPaths.clear();
			}
		}

	}

	@Override
	public PairList<TrackedFindingWithContext, TrackedFindingWithContext> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindingContext,
			UnmodifiableSet<TrackedFindingWithContext> newFindingsWithContext) {

		ListMap<String, Pair<FuzzyRegion, TrackedFindingWithContext>> oldFindingsByMessagePathKey = fillOldFindingsMap(
				oldFindingContext);

		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();

		// Match the findings to find any equal finding in the old version for each finding in the new version
		for (TrackedFindingWithContext newFinding : newFindingsWithContext) {

			List<Pair<FuzzyRegion, TrackedFindingWithContext>> oldFindings = oldFindingsByMessagePathKey
					.getCollectionOrElse(determineMessageAndPathKey(newFinding), Collections.emptyList());

			int bestMatchIndex = -1;
			int bestScore = -1;

			for (int i = 0; i < oldFindings.size(); i++) {
				Pair<FuzzyRegion, TrackedFindingWithContext> potentialMatch = oldFindings.get(i);
				FuzzyRegion oldFindingInNewContentRegion = potentialMatch.getFirst();

				// Only findings within the start and end regions are potential candidates.
				if (findingIsInRegion(newFinding, oldFindingInNewContentRegion)) {
					// Score the potential match, because multiple findings of the same path and message may be
					// within the respective fuzzy regions. In this case, we should prefer the best match in the
					// new version.
					int score = getSimilarityScore(potentialMatch.getSecond().getFinding(), newFinding.getFinding());

					// On equal scores a candidate from branch index 0 wins, so the default branch
					// is preferred over parent branches.
					if (score > bestScore || (score == bestScore && potentialMatch.getSecond()
							.getBranchIndex() == 0)) {
						bestMatchIndex = i;
						bestScore = score;
					}
				}
			}

			// Found a match?
			if (bestMatchIndex >= 0) {
				// Remember the matching...
				TrackedFindingWithContext oldFinding = oldFindings.get(bestMatchIndex).getSecond();
				trackingResult.add(oldFinding, newFinding);

				// ...and remove the matched old finding from the candidates
				oldFindings.remove(bestMatchIndex);

				// If there was a finding with the same ID matched for another branch, remove that binding too.
				oldFindings.removeIf(
						finding -> finding.getSecond().getFinding().getId().equals(oldFinding.getFinding().getId()));
			}
		}

		return trackingResult;
	}

	/**
	 * Takes two given findings and returns a similarity score, according to their messages. The higher the score,
	 * the more similar the messages are. The score will be
	 *
	 * 0 if the given findings' <i>normalized</i> messages differ
	 * 1 if only the given findings' <i>normalized</i> messages are equal
	 * 2 if the given findings' messages are equal.
	 */
	private static int getSimilarityScore(TrackedFinding finding1, TrackedFinding finding2) {
		if (finding1.getMessage().equals(finding2.getMessage())) {
			return 2;
		}

		if (FindingDeltaUtils.getNormalizedFindingMessage(finding1).equals(
				FindingDeltaUtils.getNormalizedFindingMessage(finding2))) {
			return 1;
		}

		return 0;
	}

	/**
	 * Build a map of old findings mapped by their similarities so we compute the keys only once.
	 */
	private ListMap<String, Pair<FuzzyRegion, TrackedFindingWithContext>> fillOldFindingsMap(
			UnmodifiableSet<TrackedFindingWithContext> oldFindingContext) {
		ListMap<String, Pair<FuzzyRegion, TrackedFindingWithContext>> oldFindingsMap = new ListMap<>();

		// Iterates over a copy of the set.
		for (TrackedFindingWithContext oldFinding : new ArrayList<>(oldFindingContext)) {
			// Must happen before determineNewStartAndEndRegions, whose diff computation looks the
			// old finding up in this map.
			oldFindingByPathAndBranch.put(new Pair<>(oldFinding.getElement().getUniformPath(),
					oldFinding.getBranchIndex()), oldFinding);

			String key = determineMessageAndPathKey(oldFinding);
			FuzzyRegion expectedNewRegion = determineNewStartAndEndRegions(oldFinding);
			// Old findings whose file vanished, or whose diff was too large, get no region and so
			// can never be matched here.
			if (expectedNewRegion != null) {
				oldFindingsMap.add(key, new Pair<>(expectedNewRegion, oldFinding));
			}
		}
		return oldFindingsMap;
	}

	/**
	 * Checks if the given new finding is within the newStartAndEndRegion.
	 *
	 * @see #determineNewStartAndEndRegions(TrackedFindingWithContext)
	 */
	private static boolean findingIsInRegion(TrackedFindingWithContext newFinding, FuzzyRegion region) {
		Region startIndexRegion = region.getStartIndexRegion();
		Region endIndexRegion = region.getEndIndexRegion();
		// The content end is inclusive, e.g. start 4 and length 3 end at unit 6.
		int newFindingEndIndex =
				newFinding.getContentStartUnitIndex() + newFinding.getContentLength() - 1;
		return startIndexRegion.containsPosition(newFinding.getContentStartUnitIndex()) &&
				endIndexRegion.containsPosition(newFindingEndIndex);
	}

	private static String determineMessageAndPathKey(TrackedFindingWithContext finding) {
		// Findings are only compared with old findings that have the same normalized message and
		// the same path.
		return finding.getNormalizedMessage() + ":" + finding.getUniformPath();
	}

	/**
	 * Use diff information to determine if a new TrackedFindingWithContext has "traveled" to a new location within
	 * a changed file. This is done by determining the {@link FuzzyRegion} that contains the start and end index
	 * of the oldFinding in the changed file.
	 */
	@Nullable
	private FuzzyRegion determineNewStartAndEndRegions(TrackedFindingWithContext oldFinding) {

		Pair<String, Diff.Delta<TrackedUnit>> newPathAndDiff = diffCache
				.obtain(new Pair<>(oldFinding.getElement().getUniformPath(), oldFinding.getBranchIndex()));

		if (newPathAndDiff == null || NO_DIFF.equals(newPathAndDiff)) {
			return null;
		}

		Diff.Delta<TrackedUnit> diff = newPathAndDiff.getSecond();

		// Analyze diff to find possible changes in position of finding
		int oldStartIndex = oldFinding.getContentStartUnitIndex();
		int oldEndIndex = oldStartIndex + oldFinding.getContentLength() - 1;

		return determineNewStartAndEndRegions(diff, oldStartIndex, oldEndIndex);
	}

	/**
	 * Use diff information to determine if the findings given by the start-end-region has "traveled" to a new location
	 * within a changed file.
	 *
	 * @param diff The Delta containing TrackedUnits.
	 * @param oldStartIndex The index position of the first unit of the findings' content region in the delta.
	 * @param oldEndIndex The index position of the last unit of the findings' content region in the delta.
	 *
	 * @return possible new start and end region within the file or null if the finding is not contained in the new file
	 * anymore.
	 */
	static FuzzyRegion determineNewStartAndEndRegions(Diff.Delta<?> diff, int oldStartIndex, int oldEndIndex) {
		// We track the minimal possible start and end of the finding content within the new version.
		// For the maximum, we keep track of the maximum position the start and end of the finding can be in the
		// new version.
		int minNewStartIndex = oldStartIndex;
		int maxNewStartIndex = oldStartIndex;
		int minNewEndIndex = oldEndIndex;
		int maxNewEndIndex = oldEndIndex;

		for (int i = 0; i < diff.getSize(); i++) {
			int position = diff.getPosition(i);

			// Negative positions are deletions in the old content, positive ones insertions in the
			// new content, both shifted by one so that index 0 keeps a sign.
			if (position < 0) {
				// Delta was position + 1 because 0 might occur for deletions at the first position so the sign is
				// cleared here again by subtracting 1.
				int correctedPosition = -position - 1;
				// A deletion before the finding moves both its start and its end back by one unit.
				if (correctedPosition < oldStartIndex) {
					minNewStartIndex--;
					maxNewStartIndex--;
					minNewEndIndex--;
					maxNewEndIndex--;
				}
				else if (correctedPosition <= oldEndIndex) {
					minNewEndIndex--;
					maxNewEndIndex--;
				}
				// else -> do nothing for deletions after finding content
			}
			else {
				// Delta is position + 1, so subtract 1 again to get the real position.
				int correctedPosition = position - 1;
				// An insertion before the earliest possible start shifts the whole finding
				// forward.
				if (correctedPosition < minNewStartIndex) {
					minNewStartIndex++;
					maxNewStartIndex++;
					minNewEndIndex++;
					maxNewEndIndex++;
				}
				else if (correctedPosition <= maxNewStartIndex) {
					maxNewStartIndex++;
					maxNewEndIndex++;

					// Insertion right between old finding start and end. There are two cases:
					// 1. Insertion happens adjacent to old finding. In that case it might become part of the
					//    finding and the old end remains an option.
					// 2. Insertion happens within the old finding. In that case we also need to increase the minimal
					//    end.
					if (correctedPosition <= minNewEndIndex) {
						minNewEndIndex++;
					}
				}
				else if (correctedPosition <= minNewEndIndex) {
					minNewEndIndex++;
					maxNewEndIndex++;
				}
				else if (correctedPosition <= maxNewEndIndex + 1) {
					maxNewEndIndex++;
				}
			}
		}

		// The new end can't be smaller than the new start. This can happen if the finding content gets removed.
		minNewEndIndex = Math.max(minNewEndIndex, minNewStartIndex);

		// Same for the maximum end and start index.
		maxNewStartIndex = Math.min(maxNewStartIndex, maxNewEndIndex);

		// If any start or end index, or the indices of minimal and maximal startIndex and endIndex cause inconsistencies
		// then the file was rewritten and the finding doesn't exists anymore.
		if (minNewStartIndex > maxNewEndIndex || minNewEndIndex > maxNewEndIndex ||
				minNewStartIndex > maxNewStartIndex) {
			return null;
		}

		return new FuzzyRegion(minNewStartIndex, maxNewStartIndex, minNewEndIndex, maxNewEndIndex);
	}
}
