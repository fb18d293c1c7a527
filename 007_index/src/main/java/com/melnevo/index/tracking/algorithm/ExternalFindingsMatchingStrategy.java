package com.melnevo.index.tracking.algorithm;

import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * Matches findings that carry an analysis timestamp, clustered by their normalized message.
 */
public class ExternalFindingsMatchingStrategy extends LocationBasedClusteringMatchingStrategyBase {

	@Override
	protected ListMap<String, TrackedFindingWithContext> clusterByRepresentation(
			Set<TrackedFindingWithContext> findings) {
		ListMap<String, TrackedFindingWithContext> clustered = new ListMap<>();

		for (TrackedFindingWithContext finding : findings) {
			// Findings with a timestamp of zero or below are skipped, so other strategies must
			// match them.
			if (finding.getFinding().getAnalysisTimestamp() <= 0) {
				// findings without timestamp are not clustered here
				continue;
			}
			clustered.add(finding.getNormalizedMessage(), finding);
		}

		return clustered;
	}
}
