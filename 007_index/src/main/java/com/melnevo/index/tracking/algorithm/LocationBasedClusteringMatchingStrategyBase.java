package com.melnevo.index.tracking.algorithm;

import java.util.List;

import org.solmerio.lib.commons.algo.MaxWeightMatching;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Clusters findings and matches them by line proximity, preferring candidates that stay in the
 * same file; each old finding id appears at most once in the result.
 */
public abstract class LocationBasedClusteringMatchingStrategyBase extends ClusteringMatchingStrategyBase {

	/** Weight provider that does an exact matching. */
	private final MaxWeightMatching.IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> weightProvider = new ExactMatchingWeightProvider();

	@Override
	protected void performMatching(
			List<TrackedFindingWithContext> oldFindings,
			List<TrackedFindingWithContext> newFindings,
			PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult) {

		// A single old and a single new finding are paired directly; larger sets go through a max
		// weight matching bounded in time.
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> result = calculateTimeBoundedMatching(oldFindings, newFindings, weightProvider);
		// Keeps only the first pair for each old finding id, so one old finding is never tracked
		// to two new findings.
		result = removeDuplicateIdsFromMatching(result);
		for(int i=0;i<result.size();i++) {
			trackingResult.add(result.getFirst(i), result.getSecond(i));
		}
	}

	/**
	 * Computes perfect line-based weighted matchings between old and new
	 * findings.
	 */
	private static class ExactMatchingWeightProvider implements
			MaxWeightMatching.IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> {

		/**
		 * Applies a weight bonus of 1.0 if the finding has moved to the same
		 * file as in the old version.
		 */
		private static final double SAME_FILE_WEIGHT_BONUS = 1.0;

		@Override
		public double getConnectionWeight(TrackedFindingWithContext oldFinding, TrackedFindingWithContext newFinding) {
			// we always add 1 to the distance
			double weight = 1.0 / (Math.abs(oldFinding.getStartLine() - newFinding.getStartLine()) + 1);
			// We need to call getPeerElementForBranch instead of getElement for new findings since the element
			// for the old finding may have been calculated from an earlier version of the file
			TrackedElement peerElementForBranch = newFinding.getPeerElementForBranch(oldFinding.getBranchIndex());
			// The same-file bonus of 1.0 outweighs any line-distance weight, so a candidate in the
			// original file always beats one that moved elsewhere.
			if (newFinding.getElement() != null && peerElementForBranch != null) {
				String oldUniformPath = peerElementForBranch.getUniformPath();
				if (oldUniformPath.equals(oldFinding.getUniformPath())) {
					weight += SAME_FILE_WEIGHT_BONUS;
				}
			}
			return weight;
		}
	}
}
