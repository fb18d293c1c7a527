package com.melnevo.service.framework.cache.etag;

import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Contributes the analysis state of the branch the request reads (see
 * {@link IndexLastChangeContributorBase#determineHistoryOption}), together with the read commit, so the ETag changes
 * as soon as the analysis of that branch advances or is rolled back.
 */
public class AnalysisStateContributor implements IETagContributor {

	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws Exception {
		HistoryAccessOption historyOption = IndexLastChangeContributorBase.determineHistoryOption(serviceInfo,
				requestContext);
		String fragment = historyOption.toString();
		String branchName = historyOption.getBranchName();
		if (branchName == null) {
			// An unbranched project has no branch analysis state; the read commit alone stands for its state.
			return fragment;
		}
		BranchAnalysisStateIndex analysisStateIndex = serviceInfo.getIndexLayer()
				.openBranchAnalysisStateIndex(serviceInfo.getInternalId());
		return fragment + " " + analysisStateIndex.getAnalysisState(branchName);
	}
}
