/*
 * Combines two last-change contributors into one, so that the cache value for spec item responses
 * changes when either source changes. The first contributor reads the spec item index at the head
 * of each requirement-management connector branch. The second watches the stored query index for
 * spec item queries. The constructor wires both into the combining base class.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.cache.etag.CombiningContributor;
import com.melnevo.service.framework.cache.etag.IndexLastChangeContributorBase;
import com.melnevo.service.issues.IssueIndexBaseLastUpdatedContributor;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

public class SpecItemContributor extends CombiningContributor {

	public static class SpecItemsLastUpdatedContributor extends IssueIndexBaseLastUpdatedContributor<SpecItemIndex> {

		public SpecItemsLastUpdatedContributor() {
			super(SpecItemIndex.class);
		}

		@Override
		protected @NonNull List<HistoryAccessOption> getHistoryAccessOptions(IMelnevoServiceInfo serviceInfo)
				throws StorageException {
			ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
					.getProjectConfiguration(serviceInfo.getProjectStorageSystem(), false);
			// Without a project configuration there are no connector branches to read, so an empty
			// list is returned instead of failing.
			if (projectConfiguration == null) {
				return Collections.emptyList();
			}

			// Produces one head-reading access option per requirement-management connector branch.
			// A configuration without such connectors also yields an empty list.
			return SpecItemIndex.getRequirementManagementConnectorBranches(projectConfiguration).stream()
					.map(HistoryAccessOption::readHead).toList();
		}
	}

	public static class SpecItemQueriesLastUpdatedContributor extends IndexLastChangeContributorBase {

		protected IChangeTrackingIndex openIndex(IMelnevoServiceInfo serviceInfo,
				ContainerRequestContext requestContext) throws Exception {
			// Only opens the index; the base class derives the last change from it.
			return StoredQueryIndex.openIndex(serviceInfo.getProjectStorageSystem(),
					StoredQueryIndex.EStoredQueryType.SPEC_ITEM);
		}
	}

	public SpecItemContributor() {
		// Both contributors feed the combined result, so a change in either one is enough to
		// change it.
		super(List.of(new SpecItemsLastUpdatedContributor(), new SpecItemQueriesLastUpdatedContributor()));
	}
}
