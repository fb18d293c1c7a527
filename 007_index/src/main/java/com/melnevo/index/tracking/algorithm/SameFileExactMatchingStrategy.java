package com.melnevo.index.tracking.algorithm;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Tracking strategy that clusters findings based on their normalized messages, uniform path, and concatenation of the
 * token contents, if the finding lists of old and new each only contain a single finding. In this case, there is
 * no question which finding maps to which.
 */
public class SameFileExactMatchingStrategy extends ClusteringMatchingStrategyBase {

	@Override
	protected void performMatching(List<TrackedFindingWithContext> oldFindings,
		List<TrackedFindingWithContext> newFindings,
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult) {
		// Several entries may wrap the same finding; only when every old entry is that first
		// finding does the list shrink to exactly one.
		if (oldFindings.size() > 1) {
			// removes all entries that wrap the same finding as the first one
			TrackedFinding oldId = oldFindings.get(0).getFinding();
			oldFindings.removeIf(finding -> finding.getFinding().equals(oldId));
		}
		// Matches only when the pairing is unambiguous; with several old or new candidates nothing
		// is tracked by this strategy.
		if (oldFindings.size() == 1 && newFindings.size() == 1) {
			trackingResult.add(oldFindings.get(0), newFindings.get(0));
		}
	}

	@Override
	protected ListMap<String, TrackedFindingWithContext> clusterByRepresentation(
			Set<TrackedFindingWithContext> findings) {
		ListMap<String, TrackedFindingWithContext> clustered = new ListMap<>();
		for (TrackedFindingWithContext finding : findings) {
			// The key joins message, path and token content without separators, so findings with
			// equal parts fall into the same cluster.
			StringBuilder representation = new StringBuilder(finding.getNormalizedMessage());
			representation.append(finding.getUniformPath());
			TrackedUnitUtils.appendUnits(finding.getContent(), representation, false);
			clustered.add(representation.toString(), finding);
		}
		return clustered;
	}
}
