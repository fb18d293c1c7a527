/*
 * Groups findings by type, keeping only the types that are keys of the introduction-message map,
 * and turns each large enough group into one cluster of the identical-finding-type kind. Findings
 * of any other type never end up in a cluster here.
 */
package com.melnevo.index.merge_request.comments;

import com.melnevo.index.merge_request.comments.cluster.EFindingClusterType;
import com.melnevo.index.merge_request.comments.cluster.FindingCluster;
import com.melnevo.index.merge_request.comments.cluster.IFindingClusterStrategy;
import com.melnevo.index.merge_request.comments.comments.IdenticalFindingTypeReviewComment;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Implements a {@link IFindingClusterStrategy} which puts all findings of the target types into one cluster per
 * type, as long as the cluster reaches the minimum size.
 */
public class IdenticalFindingTypeClusterStrategy implements IFindingClusterStrategy {

	/**
	 * Groups smaller than this are dropped: five findings of one target type form a cluster, while
	 * three of another form none.
	 */
	@VisibleForTesting
	/* package */ static final int MINIMUM_CLUSTER_SIZE = 4;

	/**
	 * The targeted types are exactly the keys of the introduction-message map, so adding a key
	 * there makes that type clusterable here.
	 */
	@VisibleForTesting
	/* package */ static final Set<String> TARGET_TYPE_IDS_SET =
			IdenticalFindingTypeReviewComment.TYPE_IDS_TO_INTRODUCTION_MESSAGE_MAP.keySet();

	/** {@inheritDoc} */
	@Override
	public List<FindingCluster> getFindingClusters(UniformPath uniformPath, List<TrackedFinding> findings) {
		Map<String, List<TrackedFinding>> findingsByTypeId = findings.stream().
				filter(finding -> TARGET_TYPE_IDS_SET.contains(finding.getTypeId())).collect(Collectors.groupingBy(IndexFinding::getTypeId));

		// Each cluster keeps its findings in input order. The order of the clusters follows the
		// grouping map's iteration, not the input.
		return findingsByTypeId.values().stream().
				filter(clusteredFindings -> clusteredFindings.size() >= MINIMUM_CLUSTER_SIZE).
				map(clusteredFindings -> new FindingCluster(EFindingClusterType.IDENTICAL_FINDING_TYPE, clusteredFindings)).
				collect(Collectors.toList());
	}
}
