package com.melnevo.index.merge_request.comments.cluster;

import com.melnevo.index.merge_request.comments.IdenticalFindingTypeClusterStrategy;
import com.melnevo.index.merge_request.comments.ReviewCommentEngineParameters;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Clusters a given list of findings in the service of related findings into {@link FindingCluster}s.
 */
public interface IFindingClusterStrategy {

	/**
	 * Groups the given findings into {@link FindingCluster}s, i.e. into groups of related findings that this strategy
	 * considers to be similar. The given list of findings must not be altered.
	 */
	List<FindingCluster> getFindingClusters(UniformPath uniformPath, List<TrackedFinding> findings) throws StorageException;

	/**
	 * Creates standard list with all known finding clustering strategies. Takes into account whether aggregation is enabled.
	 *
	 * @param isAggregationEnabled if enabled clusters will be formed
	 * @param reviewCommentTriggerParameters parameters for constructing the necessary resources from the indices
	 */
	static IFindingClusterStrategy create(boolean isAggregationEnabled, ReviewCommentEngineParameters reviewCommentTriggerParameters) {
		// If the aggregation flag is deactivated, we want to generate separate comments
		// for all new findings, which corresponds to the SingleFindingClusterStrategy.
		if (!isAggregationEnabled) {
			// With aggregation off, every finding gets its own comment and no grouping is
			// attempted.
			return new SingleFindingClusterStrategy();
		} else {
			// Strategies are passed in the same priority order as the EFindingClusterType
			// constants, with single findings last as the catch-all. Keep both orders in step.
			return new CompositeFindingClusterStrategy(
					new MethodStructureFindingsClusterStrategy(reviewCommentTriggerParameters.getMethodInfoIndex()),
					new IdenticalFindingTypeClusterStrategy(),
					new ContiguousLinesSameTypeClusterStrategy(reviewCommentTriggerParameters.getTokenElementLineInfoIndex()),
					new SameLineClusterStrategy(),
					new SingleFindingClusterStrategy()
			);
		}
	}
}
