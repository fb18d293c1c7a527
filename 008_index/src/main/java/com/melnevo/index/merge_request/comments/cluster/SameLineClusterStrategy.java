package com.melnevo.index.merge_request.comments.cluster;

import com.melnevo.index.merge_request.comments.FindingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Clusters findings that share the same start line of their commentLocation: findings with identical start line are
 * clustered together (if there are multiple findings that match this criterion).
 */
public class SameLineClusterStrategy implements IFindingClusterStrategy {

	@Override
	public List<FindingCluster> getFindingClusters(UniformPath uniformPath, List<TrackedFinding> allNewFindings) {
		// Grouping is by start line only, so findings with different end lines still share a
		// cluster.
		Map<Integer, List<TrackedFinding>> newFindingsByStartLine = allNewFindings
				.stream()
				.filter(finding -> !FindingUtils.isArchitectureOrKubernetesFindingWithSecondaryCommentLocation(finding)) // exclude
				// to create separate comment for both relevant lines
				.collect(Collectors.groupingBy(FindingUtils::getStartLine));

		List<FindingCluster> newClusters = new ArrayList<>();
		for (List<TrackedFinding> commentFindingsPerLine : newFindingsByStartLine.values()) {
			// A group needs at least two findings, so lone findings stay unclustered here.
			if (commentFindingsPerLine.size() >= 2) {
				newClusters.add(new FindingCluster(EFindingClusterType.SAME_LINE_MULTI_FINDING, commentFindingsPerLine));
			}
		}
		return newClusters;
	}
}
