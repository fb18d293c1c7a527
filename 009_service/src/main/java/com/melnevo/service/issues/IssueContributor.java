package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.cache.etag.CombiningContributor;
import com.melnevo.service.framework.cache.etag.IndexLastChangeContributorBase;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Combined contributor for issues and stored issue queries. */
public class IssueContributor extends CombiningContributor {

	/**
	 * The combined etag changes whenever either the issues or the stored issue queries change.
	 */
	public IssueContributor() {
		super(List.of(new IssuesLastUpdatedContributor(), new IssueQueriesLastUpdatedContributor()));
	}

	/** Determines the etag contributions for the time of the last update to the issue base. */
	public static class IssuesLastUpdatedContributor extends IssueIndexBaseLastUpdatedContributor<IssueIndex> {
		public IssuesLastUpdatedContributor() {
			super(IssueIndex.class);
		}

		@Override
		protected @NonNull List<HistoryAccessOption> getHistoryAccessOptions(IMelnevoServiceInfo serviceInfo) {
			// A single null access option stands for reading the issue index without a specific
			// branch or timestamp.
			return Collections.singletonList(null);
		}
	}

	/** Determines the etag contributions for the time of the last update to the stored issue query definitions. */
	public static class IssueQueriesLastUpdatedContributor extends IndexLastChangeContributorBase {

		/**
		 * Only the issue-type stored queries are tracked, so changes to other stored query types
		 * do not alter this etag.
		 */
		@Override
		protected IChangeTrackingIndex openIndex(IMelnevoServiceInfo serviceInfo,
												 ContainerRequestContext requestContext) throws Exception {
			return StoredQueryIndex.openIndex(serviceInfo.getProjectStorageSystem(),
					StoredQueryIndex.EStoredQueryType.ISSUE);
		}
	}

}
