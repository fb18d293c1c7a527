package com.melnevo.index.merge_request.comments.cluster;

import com.melnevo.index.merge_request.comments.IdenticalFindingTypeClusterStrategy;
import com.melnevo.index.merge_request.comments.ReviewCommentEngineParameters;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Responsible for analyzing a list of {@link TrackedFinding} and returning a list of {@link FindingCluster}s.
 */
public interface IFindingClusterStrategy {

	/**
	 * @param uniformPath the path for which the findings occurred
	 * @param findings    the findings to cluster
	 * @return the clustered findings
	 */
	List<FindingCluster> getFindingClusters(UniformPath uniformPath,
			List<TrackedFinding> findings) throws StorageException;

	/**
	 * Returns a default {@link IFindingClusterStrategy} based on if aggregation is enabled or not.
	 */
	static IFindingClusterStrategy create(boolean isAggregationEnabled,
										  ReviewCommentEngineParameters reviewCommentTriggerParameters) {
		// Without aggregation every finding becomes its own cluster.
		if (!isAggregationEnabled) {
			return new SingleFindingClusterStrategy();
		}
		// Order is significant: method-level clusters take precedence over same-type clusters, and
		// the single-finding strategy picks up whatever remains.
		return new CompositeFindingClusterStrategy(
				new MethodStructureFindingsClusterStrategy(reviewCommentTriggerParameters.getMethodInfoIndex()),
				new IdenticalFindingTypeClusterStrategy(),
				new SingleFindingClusterStrategy()
		);
	}

}
