/*
 * Opens the project's UserRecentlyInteractedBranchesIndex from the service's project storage
 * system and hands it to the base class as its change-tracking index.
 */
package com.melnevo.service.repository;

import com.melnevo.index.user.UserRecentlyInteractedBranchesIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.cache.etag.IndexLastChangeContributorBase;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.IChangeTrackingIndex;

public class UserRecentlyInteractedBranchesAnalysisStateContributor extends IndexLastChangeContributorBase {

	@Override
	protected IChangeTrackingIndex openIndex(IMelnevoServiceInfo serviceInfo,
											 ContainerRequestContext requestContext) throws Exception {
		// The request context is not used, so the same project index is returned for every
		// request.
		return serviceInfo.getProjectStorageSystem().openProjectIndex(UserRecentlyInteractedBranchesIndex.class, null);
	}
}
