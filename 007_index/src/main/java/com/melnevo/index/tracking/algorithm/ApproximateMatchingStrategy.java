package com.melnevo.index.tracking.algorithm;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.algo.MaxWeightMatching;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Matching strategy which performs a time bounded weighted matching of findings on the context of the respective {@link
 * TrackedFindingWithContext} and within each message cluster.
 */
public class ApproximateMatchingStrategy extends TrackedFindingContextMatchingStrategyBase {

	/**
	 * Minimum weight for a connection between two findings to be kept.
	 */
	private static final double MIN_SIMILARITY = 0.61;

	/**
	 * The weight provider used for calculating the weight for each connection between two {@link
	 * TrackedFindingWithContext}s.
	 */
	private final MaxWeightMatching.IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> weightProvider = new
			ApproximateMatchingWeightProvider();

	@Override
	/**
	 * Method used for the actual context based matching using a weighted matching algorithm to determine the optimal
	 * matching of {@link TrackedFindingWithContext}s.
	 */
	protected PairList<TrackedFindingWithContext, TrackedFindingWithContext> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindingContext,
			UnmodifiableSet<TrackedFindingWithContext> newFindingContext) {

		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();
		ListMap<String, TrackedFindingWithContext> oldCluster = clusterByMessage(oldFindingContext);
		ListMap<String, TrackedFindingWithContext> newCluster = clusterByMessage(newFindingContext);

		Set<String> commonKeys = CollectionUtils.intersectionSet(oldCluster.getKeys(), newCluster.getKeys());
		// Findings are only matched within the same normalized message, so a changed message never
		// matches.
		for (String key : commonKeys) {
			PairList<TrackedFindingWithContext, TrackedFindingWithContext> result = calculateTimeBoundedMatching(
					oldCluster.getCollection(key), newCluster.getCollection(key), weightProvider);

			// Remove weak connections by the introduction of a threshold (see MIN_SIMILARITY)
			for (int i = 0; i < result.size(); i++) {
				TrackedFindingWithContext oldFinding = result.getFirst(i);
				TrackedFindingWithContext newFinding = result.getSecond(i);
				// The provider already returns 0 below the threshold; this drops such zero-weight
				// pairs that the matching may still return.
				if (weightProvider.getConnectionWeight(oldFinding, newFinding) < MIN_SIMILARITY) {
					continue;
				}
				trackingResult.add(oldFinding, newFinding);
			}
		}
		return trackingResult;
	}

	/**
	 * Clusters the given findings by their normalized message.
	 */
	private static ListMap<String, TrackedFindingWithContext> clusterByMessage(Set<TrackedFindingWithContext> findings) {

		ListMap<String, TrackedFindingWithContext> clustered = new ListMap<>();
		for (TrackedFindingWithContext finding : findings) {
			clustered.add(finding.getNormalizedMessage(), finding);
		}

		return clustered;
	}

	/**
	 * Implementation of {@link MaxWeightMatching.IWeightProvider} which is used for context based matching. The weight
	 * for each connection of a mapping is determined by comparing the pre and post context, the content and the uniform
	 * paths of both {@link TrackedFindingWithContext}s.
	 */
	@VisibleForTesting
	/* package */ static class ApproximateMatchingWeightProvider
			implements MaxWeightMatching.IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> {

		/**
		 * {@inheritDoc}.
		 */
		@Override
		public double getConnectionWeight(TrackedFindingWithContext oldFinding, TrackedFindingWithContext newFinding) {

			List<TrackedUnit> oldFindingPreContext = oldFinding.getPreContext();
			List<TrackedUnit> newFindingPreContext = newFinding.getPreContext();
			List<TrackedUnit> oldFindingPostContext = oldFinding.getPostContext();
			List<TrackedUnit> newFindingPostContext = newFinding.getPostContext();

			// Test weight of both post and pre context
			double contextWeight = 0.5 * (unitSimilarity(oldFindingPreContext, newFindingPreContext)
					+ unitSimilarity(oldFindingPostContext, newFindingPostContext));
			double contentWeight = unitSimilarity(oldFinding.getContent(), newFinding.getContent());

			int contextSize = oldFindingPreContext.size() + oldFindingPostContext.size()
					+ newFindingPreContext.size() + newFindingPostContext.size();
			int contentSize = oldFinding.getContentLength() + newFinding.getContentLength();
			// Give direct finding (content) at least the same weight of the context
			contentSize = Math.max(contentSize, contextSize);

			double uniformPathDeltaWeight =
					1 - getNormalizedUniformPathDistance(oldFinding.getUniformPath(), newFinding.getUniformPath());
			// The path term is added without being scaled by size, so after division by the total
			// size its effect shrinks as contexts grow; e.g. sizes 10+10 with both similarities 1
			// and equal paths give (0.95*20 + 0.05)/20 ≈ 0.95.
			double weight = (0.95 * (contextWeight * contextSize + contentWeight * contentSize) + 0.05
					* uniformPathDeltaWeight) / (contextSize + contentSize);
			if (weight < MIN_SIMILARITY) {
				// Remove weak connections by the introduction of a threshold
				return 0d;
			}

			return weight;
		}

		/**
		 * Determines the similarity of two list of {@link TrackedUnit}s by comparing the different fragments of them
		 * with each other.
		 */
		private static double unitSimilarity(List<TrackedUnit> units1, List<TrackedUnit> units2) {

			CounterSet<String> fragments1 = extractFragments(units1);
			CounterSet<String> fragments2 = extractFragments(units2);

			// Dividing by the larger multiset total penalizes added or removed fragments; two
			// empty lists count as dissimilar (0), not identical.
			int maxSize = Math.max(fragments1.getTotal(), fragments2.getTotal());
			if (maxSize == 0) {
				return 0;
			}

			int commonFragments = 0;
			for (String key : fragments1.getKeys()) {
				// Shared fragments are counted as multisets, e.g. "x" twice on one side and once
				// on the other contributes 1.
				commonFragments += Math.min(fragments1.getValue(key), fragments2.getValue(key));
			}
			return (double) commonFragments / maxSize;
		}

		/**
		 * Method used for extracting fragments from the given list of {@link TrackedUnit} and storing them in a {@link
		 * CounterSet}.
		 */
		private static CounterSet<String> extractFragments(List<TrackedUnit> units) {

			CounterSet<String> fragments = new CounterSet<>();

			for (TrackedUnit unit : units) {
				// Units without fragments count as one fragment holding their whole content.
				if (unit.getContentFragments() == null) {
					fragments.inc(unit.getContent());
					continue;
				}
				fragments.incAll(unit.getContentFragments());
			}

			return fragments;
		}

		/**
		 * Method used for calculating the normalized distance between the two uniform paths.
		 */
		private static double getNormalizedUniformPathDistance(String oldFindingPath, String newFindingPath) {

			Diff.Delta<String> uniformPathDelta =
					Diff.computeDelta(UniformPathUtils.splitPath(oldFindingPath),
							UniformPathUtils.splitPath(newFindingPath));
			// The diff counts path segments but is normalized by total characters, so the result
			// stays well below 1 and mainly separates same-path from different-path pairs.
			return (double) uniformPathDelta.getSize() / (oldFindingPath.length() + newFindingPath.length());
		}

	}
}
