/*
 * Records which issues the findings changed at the scheduling commit belong to. A run needs new
 * entries in both the commit-issue mapping delta and the finding churn list delta. It reads the
 * churn list for the scheduling commit and stores every added or removed finding against every
 * issue whose commit mapping was added or changed.
 */
package com.melnevo.index.issues;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.repository.FindingIssuesMappingIndex;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.repository.RepositoryCommitMappingIndexBase;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Mapping synchronizer that creates finding-issues mapping index with all
 * mappings of findings to issues based on the added and removed findings of the
 * finding churn lists.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class FindingIssueMappingSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource(RepositoryCommitIssueMappingIndex.class)
	private KeyDelta issueCommitDelta;

	@DeltaSource(FindingChurnListIndex.class)
	private KeyDelta findingsChurnListDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingChurnListIndex findingChurnListIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingIssuesMappingIndex findingToIssuesMappingIndex;

	public void execute() throws Exception {
		// If either delta is empty there is nothing to pair, so the run ends without touching the
		// output index.
		if (findingsChurnListDelta.isEmpty() || issueCommitDelta.isEmpty()) {
			return;
		}

		// A missing churn list for the scheduling commit also ends the run with no write.
		FindingChurnList churnList = findingChurnListIndex.getEntry(getSchedulingCommit());
		if (churnList == null) {
			return;
		}

		// Both added and removed findings count as affected, and their IDs are collected into one
		// list.
		List<String> affectedFindingsIds = new ArrayList<>();
		affectedFindingsIds.addAll(CollectionUtils.map(churnList.getAddedFindings(), TrackedFinding::getId));
		affectedFindingsIds.addAll(CollectionUtils.map(churnList.getRemovedFindings(), TrackedFinding::getId));

		// Only added or changed keys are read; removed keys of the issue delta are ignored. Store
		// keys are turned into issue IDs, and the Set drops any ID that occurs in several keys.
		Set<MelnevoIssueId> affectedIssueIds = RepositoryCommitMappingIndexBase.extractIssueIdsFromStoreKeys(
						issueCommitDelta.getAddedOrChangedKeys())
				.stream()
				.map(MelnevoIssueId::fromInternalId)
				.collect(Collectors.toSet());

		findingToIssuesMappingIndex.storeFindingIssueMapping(affectedFindingsIds, affectedIssueIds);
	}
}
