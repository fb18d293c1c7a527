/*
 * Groups the structure findings of one file by the method whose region they overlap, giving one
 * cluster per method that holds at least one such finding. It filters the findings, looks up
 * method regions for the exact path, assigns each finding to a method, and wraps each group in a
 * method-structure cluster. Findings that are not structure findings, or that overlap no method,
 * are left out. A composite strategy therefore passes them on to its next strategy.
 */
package com.melnevo.index.merge_request.comments.cluster;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.melnevo.index.merge_request.comments.FindingUtils;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Clusters structure findings located inside a method.
 */
public class MethodStructureFindingsClusterStrategy implements IFindingClusterStrategy {

	private final MethodInfoIndex methodInfoIndex;

	public MethodStructureFindingsClusterStrategy(MethodInfoIndex methodInfoIndex) {
		this.methodInfoIndex = methodInfoIndex;
	}

	@Override
	public List<FindingCluster> getFindingClusters(UniformPath uniformPath,
			List<TrackedFinding> findings) throws StorageException {

		List<TrackedFinding> structureFindings = findings.stream().filter(FindingUtils::isStructureFinding)
				.collect(Collectors.toList());
		// Returns early, without querying the method index, when no finding qualifies.
		if (structureFindings.size() == 0) {
			return Collections.emptyList();
		}

		// Method infos are fetched only for this one path, passed in its string form.
		List<AssociatedMethodInfo> associatedMethodInfos = methodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
						Collections.singletonList(uniformPath.toString()));

		// Each finding is assigned to the first method whose region overlaps it
		ListMultimap<AssociatedMethodInfo, TrackedFinding> findingsByMethod = ArrayListMultimap.create();
		for (TrackedFinding finding : structureFindings) {
			OffsetBasedRegion findingRegion = FindingUtils.getFindingRegion(finding);
			for (AssociatedMethodInfo methodInfo : associatedMethodInfos) {
				// The break ends the search after a match, so a finding that overlaps two methods
				// lands in only one cluster. A finding that overlaps none is dropped.
				if (methodInfo.getAssociatedRegion().overlaps(findingRegion)) {
					findingsByMethod.put(methodInfo, finding);
					break;
				}
			}
		}

		List<FindingCluster> clusters = new ArrayList<>();
		// A multimap holds no empty groups, so every collection here is non-empty and the
		// FindingCluster check cannot fail.
		for (Collection<TrackedFinding> findingsInMethod : findingsByMethod.asMap().values()) {
			clusters.add(new FindingCluster(EFindingClusterType.METHOD_STRUCTURE_FINDINGS, findingsInMethod));
		}
		return clusters;

	}

}
