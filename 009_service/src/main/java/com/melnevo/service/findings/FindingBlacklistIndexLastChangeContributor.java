/*
 * Supplies the change-tracking index that this ETag contributor reports the last change of, which
 * the filtered findings services list on their cache annotation: the project's finding blacklist
 * index.
 */
package com.melnevo.service.findings;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.cache.etag.IndexLastChangeContributorBase;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.IChangeTrackingIndex;

/**
 * Extracts the last change for the finding blacklist index.
 */
public class FindingBlacklistIndexLastChangeContributor extends IndexLastChangeContributorBase {

	@Override
	protected IChangeTrackingIndex openIndex(IMelnevoServiceInfo serviceInfo, ContainerRequestContext requestContext)
			throws Exception {
		// The index is opened with the history option that determineHistoryOption derives from the
		// service info and the current request.
		return serviceInfo.getProjectStorageSystem().openProjectIndex(
				FindingBlacklistIndex.class, determineHistoryOption(serviceInfo, requestContext));
	}
}
