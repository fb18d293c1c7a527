package com.melnevo.index.tracking.algorithm;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Base strategy class which clusters the findings by their representation and calls the abstract
 * {@link #performMatching} for each of the clusters.
 */
public abstract class ClusteringMatchingStrategyBase extends TrackedFindingContextMatchingStrategyBase {

	@Override
	protected PairList<TrackedFindingWithContext, TrackedFindingWithContext> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindingContexts,
			UnmodifiableSet<TrackedFindingWithContext> newFindingContexts) {

		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();

		ListMap<String, TrackedFindingWithContext> oldCluster = clusterByRepresentation(oldFindingContexts);
		ListMap<String, TrackedFindingWithContext> newCluster = clusterByRepresentation(newFindingContexts);

		// Clusters present on only one side cannot match and are skipped.
		Set<String> commonKeys = CollectionUtils.intersectionSet(oldCluster.getKeys(), newCluster.getKeys());
		for (String key : commonKeys) {
			List<TrackedFindingWithContext> oldFindings = oldCluster.getCollection(key);
			List<TrackedFindingWithContext> newFindings = newCluster.getCollection(key);
			// Each subclass call adds its matches to the shared trackingResult.
			performMatching(oldFindings, newFindings, trackingResult);
		}

		return trackingResult;
	}

	/**
	 * Abstract method which needs to be implemented by the different clustering strategies to define the actual
	 * clustering process.
	 */
	protected abstract ListMap<String, TrackedFindingWithContext> clusterByRepresentation(
			Set<TrackedFindingWithContext> findings);

	/**
	 * Abstract method which needs to be implemented by the different clustering strategies to define the actual
	 * matching process within a cluster.
	 */
	protected abstract void performMatching(List<TrackedFindingWithContext> oldFindings,
			List<TrackedFindingWithContext> newFindings,
			PairList<TrackedFindingWithContext, TrackedFindingWithContext> findingContextMapping);
}
