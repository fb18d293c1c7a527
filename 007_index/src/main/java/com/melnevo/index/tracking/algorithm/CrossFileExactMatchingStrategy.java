/*
 * Builds the clusters the inherited matching works on: every finding is filed under the exact
 * representation string it returns for argument false.
 */
package com.melnevo.index.tracking.algorithm;

import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * Matching strategy which clusters findings across files by their exact representation.
 */
public class CrossFileExactMatchingStrategy extends LocationBasedClusteringMatchingStrategyBase {

	@Override
	protected ListMap<String, TrackedFindingWithContext> clusterByRepresentation(Set<TrackedFindingWithContext> findings) {

		ListMap<String, TrackedFindingWithContext> clustered = new ListMap<>();
		for (TrackedFindingWithContext finding : findings) {
			// Findings with equal strings share one list.
			clustered.add(finding.getExactRepresentation(false), finding);
		}

		return clustered;
	}

}
