/*
 * Runs several clustering strategies one after another over the findings of one path. Each later
 * strategy sees only the findings that no earlier strategy placed in a cluster. The result joins
 * all strategies' clusters in strategy order, so the constructor's argument order decides which
 * strategy claims a finding first.
 */
package com.melnevo.index.merge_request.comments.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Chains several {@link IFindingClusterStrategy}s together. If a finding gets clustered by an earlier
 * {@link IFindingClusterStrategy} it won't be used by any following instance and therefore won't end up in
 * another cluster.
 */
public class CompositeFindingClusterStrategy implements IFindingClusterStrategy {

	private final IFindingClusterStrategy[] findingClusterStrategies;

	public CompositeFindingClusterStrategy(IFindingClusterStrategy... findingClusterStrategies) {
		this.findingClusterStrategies = findingClusterStrategies;
	}

	@Override
	public List<FindingCluster> getFindingClusters(UniformPath uniformPath,
			List<TrackedFinding> findings) throws StorageException {
		List<FindingCluster> findingClusters = new ArrayList<>();
		// A working copy, so removing claimed findings never changes the caller's list.
		List<TrackedFinding> findingsToAggregate = new ArrayList<>(findings);

		for (IFindingClusterStrategy findingClusterStrategy : findingClusterStrategies) {
			// Each strategy gets a read-only view of what is left. A strategy that returns no
			// clusters leaves every remaining finding for the next one.
			List<FindingCluster> newFindingClusters = findingClusterStrategy.getFindingClusters(uniformPath,
					CollectionUtils.asUnmodifiable(findingsToAggregate));
			Set<TrackedFinding> clusteredFindingIds = newFindingClusters.stream()
					.flatMap(findingCluster -> findingCluster.getFindings().stream()).collect(Collectors.toSet());

			// Removal relies on TrackedFinding equality. For example, with findings A, B and C, if
			// the first strategy clusters A and B, the second sees only C.
			findingsToAggregate.removeIf(clusteredFindingIds::contains);
			findingClusters.addAll(newFindingClusters);
		}
		// Findings that no strategy clusters are absent from the result.
		return findingClusters;
	}

}
