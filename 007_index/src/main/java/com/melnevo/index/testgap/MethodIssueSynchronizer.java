/*
 * Records, for each method changed in the scheduling commit, which issues touched it and when, and
 * writes the result to the method-issue index. execute returns early unless an issue tracker
 * connector or an issue CSV report mapping is configured. Otherwise it takes the commit's issues,
 * or the NO_ISSUE placeholder when there are none. It builds a MethodInfoDelta from the key delta
 * and the current and previous method info indexes. For each changed method it then unions the
 * mappings of its predecessors across all parent revisions, keeping the maximum timestamp per
 * issue. Finally it stamps the current issues onto directly changed methods before writing.
 */
package com.melnevo.index.testgap;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.testgap.MethodInfoDelta.ChangedMethod;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Computes and persists mappings from MelnevoIssues to changed methods
 */
public class MethodIssueSynchronizer extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodIssueIndex methodIssueIndex;

	/**
	 * The position of each index in this list is the branch index used to pick a changed method's
	 * predecessor through getPredecessors().get(branchIndex).
	 */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodIssueIndex> oldMethodIssueIndexes;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private MethodInfoIndex oldMethodInfoIndex;

	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoDelta;

	@Override
	public void execute() throws StorageException {
		// Without a matching connector, nothing is written for this commit.
		if (!isIssueConnectorConfigured()) {
			return;
		}

		List<MelnevoIssueId> currentIssueIds = getCurrentIssueIds();

		/* Calculate method changes based on key delta. */
		MethodInfoDelta delta = new MethodInfoDelta(methodInfoDelta, methodInfoIndex, oldMethodInfoIndex);

		/* Update mappings */
		Map<ChangedMethod, Map<MelnevoIssueId, Long>> addedOrChangedMethods = createNewMappingsForAddedOrChangedMethods(
				delta.getAddedOrChangedMethods(), currentIssueIds);
		// updateMappings rewrites issue-based entries before path-based ones. This order matters
		// because the affected issues of deleted methods are read from path-based entries that the
		// second step removes.
		methodIssueIndex.updateMappings(delta.getDeletedLocations(), addedOrChangedMethods);
	}

	/**
	 * Checks whether an issue tracker connector or a connector with an issue CSV analysis report mapping is
	 * configured.
	 */
	private boolean isIssueConnectorConfigured() throws StorageException {
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);

		UnmodifiableList<ConnectorConfiguration> connectors = projectConfiguration.getConnectors();

		// Connector types are compared with the readable names of the EIssueTracker values, not
		// with the enum constant names.
		Set<String> issueTrackers = new HashSet<>(
				CollectionUtils.map(EIssueTracker.values(), EIssueTracker::getReadableName));

		for (ConnectorConfiguration connector : connectors) {
			if (issueTrackers.contains(connector.getType())) {
				return true;
			}

			// A connector that is not an issue tracker still qualifies when the text of its
			// "Analysis report mapping" option contains the ISSUE_CSV format name.
			String analysisReportMapping = connector.getOptionValue("Analysis report mapping");
			if (analysisReportMapping != null && analysisReportMapping.contains(EReportFormat.ISSUE_CSV.name())) {
				return true;
			}
		}

		return false;
	}

	private Map<ChangedMethod, Map<MelnevoIssueId, Long>> createNewMappingsForAddedOrChangedMethods(
			List<ChangedMethod> addedOrChangedMethods, List<MelnevoIssueId> currentIssueIds)
			throws StorageException {
		/* Write Mapping with timestamps for the direct predecessors unioned. */
		Map<ChangedMethod, Map<MelnevoIssueId, Long>> unionedMappings = createUnionedPredecessorMappings(
				addedOrChangedMethods);

		/*
		 *  For all merge conflict resolutions and all other direct changes for methods from this commit we associate the current issues.
		 */
		for (ChangedMethod addedOrChangedMethod : addedOrChangedMethods) {
			/* Real changes outside of merge commits */
			boolean noMergeCommitAndRealChange = !addedOrChangedMethod.isFromMergeCommit() && addedOrChangedMethod.isRealChange();

			// Current issues are stamped only on merge conflict resolutions and on real changes
			// outside merge commits. Other methods, such as one carried unchanged through a merge,
			// keep only what they inherit from their predecessors.
			if (!addedOrChangedMethod.isMergeConflictResolution() && !noMergeCommitAndRealChange) {
				continue;
			}

			for (MelnevoIssueId issueId : currentIssueIds) {
				// This overwrites any inherited timestamp for the same issue with the scheduling
				// commit's timestamp. The get cannot miss, because
				// createUnionedPredecessorMappings puts an entry for every changed method.
				unionedMappings.get(addedOrChangedMethod).put(issueId, getSchedulingCommit().getTimestamp());
			}
		}
		return unionedMappings;
	}

	private Map<ChangedMethod, Map<MelnevoIssueId, Long>> createUnionedPredecessorMappings(
			List<ChangedMethod> addedOrChangedMethods) throws StorageException {
		Map<ChangedMethod, Map<MelnevoIssueId, Long>> unionedPredecessorMappings = new HashMap<>();
		for (ChangedMethod addedOrChangedMethod : addedOrChangedMethods) {
			// Seeding an empty map gives every changed method an entry, even when no parent index
			// has a mapping for any of its predecessors.
			unionedPredecessorMappings.put(addedOrChangedMethod, new HashMap<>());
		}

		for (int branchIndex = 0; branchIndex < oldMethodIssueIndexes.size(); branchIndex++) {
			List<MethodLocation> predecessorsOnBranch = getPredecessorsOnBranch(addedOrChangedMethods, branchIndex);
			// There is one batched lookup per parent index. getMappingsForLocations drops null
			// predecessors and locations absent from that index, so get below returns null for
			// them and they are skipped.
			Map<MethodLocation, Map<MelnevoIssueId, Long>> oldMappings = oldMethodIssueIndexes.get(branchIndex)
					.getMappingsForLocations(predecessorsOnBranch);

			for (ChangedMethod addedOrChangedMethod : addedOrChangedMethods) {
				MethodLocation predecessorMethodLocation = addedOrChangedMethod.getPredecessors().get(branchIndex);
				Map<MelnevoIssueId, Long> oldMapping = oldMappings.get(predecessorMethodLocation);
				if (oldMapping != null) {
					// The first parent with a mapping replaces the seeded empty map. Later parents
					// are combined with it through mergeMappings.
					unionedPredecessorMappings.merge(addedOrChangedMethod, oldMapping,
							MethodIssueSynchronizer::mergeMappings);
				}
			}
		}

		return unionedPredecessorMappings;
	}

	private static List<MethodLocation> getPredecessorsOnBranch(List<ChangedMethod> movedMethods, int branchIndex) {
		return CollectionUtils.map(movedMethods,
				movedMethod -> movedMethod.getPredecessors().get(branchIndex));
	}

	/** Merges the mappings based on the maximum timestamp. */
	private static Map<MelnevoIssueId, Long> mergeMappings(Map<MelnevoIssueId, Long> mapping1,
															 Map<MelnevoIssueId, Long> mapping2) {
		Map<MelnevoIssueId, Long> newMapping = new HashMap<>(mapping1);
		// For example, merging {A:100} with {A:150, B:90} gives {A:150, B:90}.
		mapping2.forEach((key, value) -> newMapping.merge(key, value, Long::max));
		return newMapping;
	}

	private List<MelnevoIssueId> getCurrentIssueIds() throws StorageException {
		List<MelnevoIssueId> issuesForCurrentTimestamp = repositoryCommitIssueMappingIndex
				.getIssuesForCommit(getSchedulingCommit());
		if (CollectionUtils.isNullOrEmpty(issuesForCurrentTimestamp)) {
			// Commits without linked issues are recorded under NO_ISSUE, so their changed methods
			// still get a mapping with the commit timestamp.
			return Collections.singletonList(MethodIssueIndex.NO_ISSUE);
		}
		return issuesForCurrentTimestamp;
	}

}
