/*
 * Supplies the index whose last change decides whether the cached test-queries ETag is still
 * valid: the stored-query index restricted to test queries, opened from the project's storage
 * system.
 */
package com.melnevo.service.tests;

import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.cache.etag.IndexLastChangeContributorBase;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.IChangeTrackingIndex;

/** Revalidation contributor to check whether the test queries ETag should be regenerated. */
public class TestQueriesLastUpdatedContributor extends IndexLastChangeContributorBase {

	@Override
	protected IChangeTrackingIndex openIndex(IMelnevoServiceInfo serviceInfo,
											 ContainerRequestContext requestContext) throws Exception {
		// The request context is not consulted, so every request for the project checks the same
		// index.
		return StoredQueryIndex.openIndex(serviceInfo.getProjectStorageSystem(), StoredQueryIndex.EStoredQueryType.TEST);
	}

}
