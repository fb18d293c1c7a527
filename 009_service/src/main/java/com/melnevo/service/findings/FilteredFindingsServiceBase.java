package com.melnevo.service.findings;

import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.ExtendedFindingsWithCount;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FindingFilterUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.QueryServiceBase;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Contains logic that is handling request for getting findings that are
 * filtered by different properties. Base class for findings specific
 * implementations.
 */
@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class,
		FindingBlacklistIndexLastChangeContributor.class })
public abstract class FilteredFindingsServiceBase extends ApiBase {

	/**
	 * Returns the findings for a given path. Can filter on specific properties
	 * like the issue category or if the finding has an attached issue or not.
	 */
	protected ExtendedFindingsWithCount retrieveFilteredFindings(UniformPath uniformPath,
			FindingsFilterSettings findingsFilterSettings, boolean applyCategoryFilter) throws StorageException {
		// The commit is resolved once up front so retrieval, blacklist lookup and filtering all
		// see the same commit.
		CommitDescriptor commitDescriptor = resolve(findingsFilterSettings.getCommit());

		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(),
				getProjectStorageSystem(), getIndexLayer());

		// The retriever depends on whether only spec item findings are wanted, whether the path is
		// a non-code path, and the commit's branch.
		IFindingsRetriever findingsRetriever = IFindingsRetriever.getFindingsRetriever(
				findingsFilterSettings.isOnlySpecItemFindings(),
				uniformPath.isNonCodePath(), commitDescriptor.getBranchName(), calculationInfo);

		List<TrackedFinding> findings = findingsRetriever.getFindings(uniformPath.toString(), commitDescriptor);

		// Blacklist info is looked up for exactly the retrieved findings, so it has to happen
		// after retrieval and before they are extended.
		// A subclass may read the flagged state at another commit (see getFlaggedFindingsCommit).
		UnresolvedCommitDescriptor flaggedFindingsCommit = getFlaggedFindingsCommit(findingsFilterSettings.getCommit());
		Map<String, FindingBlacklistInfo> blacklistLookup = findingsRetriever.getFlaggedFindings(findings,
				flaggedFindingsCommit == findingsFilterSettings.getCommit() ? commitDescriptor
						: resolve(flaggedFindingsCommit));
		List<ExtendedTrackedFinding> extendedFindings = ExtendedTrackedFindingUtils.fromTrackedFindings(findings,
				calculationInfo, blacklistLookup);

		// Filtering runs inside the query error handling because the settings may carry a spec
		// item query that can fail to parse or run.
		return QueryServiceBase.performQueryErrorHandling(findingsFilterSettings.getSpecItemQuery(),
				() -> FindingFilterUtils
						.applyFindingFilter(uniformPath, findingsFilterSettings, applyCategoryFilter, commitDescriptor,
								extendedFindings, calculationInfo, serviceInfo.getUser()));
	}

	/**
	 * Returns the commit at which the flagged state (tolerations, false positives) of the findings retrieved for the
	 * given commit is read. By default this is the same commit.
	 */
	protected UnresolvedCommitDescriptor getFlaggedFindingsCommit(UnresolvedCommitDescriptor commitDescriptor) {
		return commitDescriptor;
	}
}
