/*
 * Gathers findings from several branches of the primary project and merges them per finding for
 * export. For each branch, retrieve first checks that the analysis state exists and is live. It
 * then reads the findings at the latest commit, wraps them with their flagged exclusion states,
 * and passes them through a category-group filter on "Security" with the inverted flag set. The
 * resulting (finding, branch) pairs are merged by finding ID into one item per finding. Each item
 * carries every branch the finding was seen on and its branch-agnostic exclusion info.
 */
package com.melnevo.service.servicenow.findings;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.BasicFindingFilterUtils;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.CodeFindingsRetriever;
import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.ServiceUnavailableException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/**
 * Retrieves findings to be sent to ServiceNow.
 */
class ServiceNowFindingsRetriever {

	private final ProjectStorageSystem projectStorageSystem;
	private final PublicProjectId primaryPublicProjectId;
	private final IndexLayer indexLayer;

	ServiceNowFindingsRetriever(ProjectStorageSystem projectStorageSystem, PublicProjectId primaryPublicProjectId,
								IndexLayer indexLayer) {
		this.projectStorageSystem = projectStorageSystem;
		this.primaryPublicProjectId = primaryPublicProjectId;
		this.indexLayer = indexLayer;
	}

	/**
	 * Returns all relevant findings and the {@link FindingBlacklistInfo} for the given {@code branches}. Also adds
	 * information on which branches the findings are discovered.
	 */
	List<ServiceNowFindingItem> retrieve(List<String> branches) throws StorageException {
		PairList<TrackedFinding, String> findingsAndBranch = collectFindingsForBranches(branches);

		return enhanceToServiceNowItems(findingsAndBranch);
	}

	private PairList<TrackedFinding, String> collectFindingsForBranches(List<String> branches)
			throws StorageException {
		BranchAnalysisStateIndex branchAnalysisStateIndex = (BranchAnalysisStateIndex) projectStorageSystem.openProjectIndex(BranchAnalysisStateIndex.class,
				null);

		PairList<TrackedFinding, String> findings = new PairList<>();
		// Branches are handled in the given order. One branch that fails its state check makes the
		// whole retrieval throw, with no partial result.
		for (String branch : branches) {
			findings.addAll(collectFindingsForBranch(branchAnalysisStateIndex, branch));
		}
		return findings;
	}

	private PairList<TrackedFinding, String> collectFindingsForBranch(
			BranchAnalysisStateIndex branchAnalysisStateIndex, String branch) throws StorageException {
		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(branch);
		// A branch without a stored analysis state fails with an HTTP 500 exception.
		if (analysisState == null) {
			throw new InternalServerErrorException("Could not read analysis state from branch '" + branch + "'");
		}

		// Only LIVE_ANALYSIS and CATCHUP_LIVE_ANALYSIS pass. Any other state raises an HTTP 503
		// exception naming the branch.
		if (analysisState.getState() != EAnalysisState.LIVE_ANALYSIS
				&& analysisState.getState() != EAnalysisState.CATCHUP_LIVE_ANALYSIS) {
			throw new ServiceUnavailableException("Analysis for branch '" + branch + "' is not live yet");
		}

		var findings = new PairList<TrackedFinding, String>();
		// Each relevant finding is paired with the branch it came from, so the same finding can
		// appear once per branch.
		for (ExtendedTrackedFinding finding : getRelevantFindingsForBranch(branch)) {
			findings.add(finding, branch);
		}
		return findings;
	}

	private List<ExtendedTrackedFinding> getRelevantFindingsForBranch(String branch)
			throws StorageException {
		BasicFindingsFilterSettings findingsFilterSettings = new FindingsFilterSettings();
		// The category group filter is set to "Security" and then inverted. The blacklisting
		// option is ALL, and narrowing by exclusion state is done by the filters given to the
		// exporter.
		findingsFilterSettings.setCategoryGroupTypeFilters(List.of("Security"));
		findingsFilterSettings.setInvertCategoryGroupTypeFilters(true);
		findingsFilterSettings.setBlacklistingOption(EBlacklistingOption.ALL);
		FindingsCalculationInfo calculationInfo =
				new FindingsCalculationInfo(primaryPublicProjectId, projectStorageSystem, indexLayer);

		List<ExtendedTrackedFinding> findings =
				getFindingsForBranch(calculationInfo, branch);
		// The filtering runs after the findings are wrapped, because it works on
		// ExtendedTrackedFinding objects.
		findings = BasicFindingFilterUtils.filterFindings(findings, findingsFilterSettings,
				projectStorageSystem, true).getFindings();
		return findings;
	}

	private List<ExtendedTrackedFinding> getFindingsForBranch(
			FindingsCalculationInfo calculationInfo, String branch)
			throws StorageException {
		IFindingsRetriever findingsRetriever = new CodeFindingsRetriever(projectStorageSystem);
		UniformPath path = UniformPathCompatibilityUtil.convert("");
		// The branch is resolved to its latest commit once. That same commit is used both to read
		// the findings and to look up their flagged states, so the two match.
		CommitDescriptor commit = UnresolvedCommitDescriptorUtils.resolve(
				UnresolvedCommitDescriptor.latestOnBranch(branch), () -> projectStorageSystem);

		List<TrackedFinding> findingsForBranch = findingsRetriever.getFindings(path.toString(), commit);
		Map<String, FindingBlacklistInfo> exclusionStateLookup =
				findingsRetriever.getFlaggedFindings(findingsForBranch, commit);
		// The exclusion lookup keyed by finding ID is combined with the calculation info to build
		// the extended findings.
		return ExtendedTrackedFindingUtils.fromTrackedFindings(findingsForBranch, calculationInfo, exclusionStateLookup);
	}

	private List<ServiceNowFindingItem> enhanceToServiceNowItems(
			PairList<TrackedFinding, String> findingsAndBranch)
			throws StorageException {
		// a finding may be discovered on several branches, so merge them by finding ID
		var findingById = new HashMap<String, TrackedFinding>();
		// The ListMap gathers every branch per ID in arrival order. findingById keeps the finding
		// object from the first branch it was seen on. For example, a finding found on branches
		// "dev" and "main" yields one item with branches [dev, main] and the finding object from
		// dev.
		var findingIdsToDiscoveredOnBranches = new ListMap<String, String>();
		for (int i = 0; i < findingsAndBranch.size(); i++) {
			TrackedFinding finding = findingsAndBranch.getFirst(i);
			String branch = findingsAndBranch.getSecond(i);
			String findingId = finding.getId();
			findingById.putIfAbsent(findingId, finding);
			findingIdsToDiscoveredOnBranches.add(findingId, branch);
		}

		BranchAgnosticFindingBlacklistIndex blacklistIndex =
				projectStorageSystem.openProjectIndex(BranchAgnosticFindingBlacklistIndex.class, null);
		// The list fixes the order of IDs. blacklistInfos is read with the same index below, so
		// entry i belongs to uniqueFindingIds.get(i).
		List<String> uniqueFindingIds = new ArrayList<>(findingById.keySet());
		List<@Nullable FindingBlacklistInfo> blacklistInfos = blacklistIndex.getExistingBlacklistInfos(
				uniqueFindingIds);

		List<ServiceNowFindingItem> items = new ArrayList<>();
		// Item order follows the HashMap's key order, not the branch order.
		for (int i = 0; i < uniqueFindingIds.size(); i++) {
			String findingId = uniqueFindingIds.get(i);
			TrackedFinding finding = findingById.get(findingId);
			// This list is never empty, since each ID had at least one branch added above.
			List<String> discoveredOnBranches = findingIdsToDiscoveredOnBranches.getCollection(findingId);
			// The entry is null when the finding has no exclusion info. Such items reach the
			// exporter's filters with a null blacklistInfo.
			@Nullable FindingBlacklistInfo blacklistInfo = blacklistInfos.get(i);
			items.add(new ServiceNowFindingItem(finding, blacklistInfo, discoveredOnBranches));
		}
		return items;
	}

}
