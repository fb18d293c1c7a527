package com.melnevo.index.merge_request.comments.cluster;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link IFindingClusterStrategy} that doesn't do any aggregation and simply returns all given findings as individual
 * {@link FindingCluster}.
 */
public class SingleFindingClusterStrategy implements IFindingClusterStrategy {

	@Override
	public List<FindingCluster> getFindingClusters(UniformPath uniformPath,
			List<TrackedFinding> findings) {
		// One cluster per input finding, so every finding given is always clustered.
		return CollectionUtils.map(findings, finding -> new FindingCluster(EFindingClusterType.SINGLE_FINDING, finding));
	}

}
