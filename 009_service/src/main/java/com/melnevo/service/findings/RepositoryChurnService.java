/*
 * Serves a GET endpoint that returns repository log entries for commits in a time range, limited
 * to a path. It builds the time range from the query options and opens the container index as of
 * the range end, so the requested uniform path can be turned into a path prefix. It then picks the
 * matching commits through the inherited getRelevantCommits and prepares the filter with an alias
 * lookup and privacy details. Loading, resolving, filtering and sorting the entries is left to
 * RepositoryChurnServiceUtils.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.TimeRange;
import com.melnevo.service.base.TimeRangeResourceServiceQueryOptions;
import com.melnevo.service.commits.ExtendedRepositoryLogEntry;
import com.melnevo.service.commits.LogEntryResolver;
import com.melnevo.service.commits.RepositoryLogFilter;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Service for getting repository logs about code changes. */
@Path("api/projects/{project}/repository-churn")
public class RepositoryChurnService extends DeltaAnalysisServiceBase {
	/**
	 * Handed to RepositoryChurnServiceUtils, which writes its trace and warning output through it.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Get repository log. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get repository churn", description = "Retrieves the repository churn for a time range.", tags = "Delta", responses = {
			@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
			@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") })
	public List<ExtendedRepositoryLogEntry> getRepositoryChurn(
			@BeanParam TimeRangeResourceServiceQueryOptions parameters,
			@BeanParam RepositoryLogFilter repositoryLogFilter) throws StorageException {
		// Both ends of this range are used below: the end fixes the index snapshot, and start and
		// end together bound the commit selection.
		TimeRange range = createTimeRange(parameters);

		// Reading the container index at the range end resolves the path against the tree as it
		// stood at the end of the requested period.
		ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "dir",
				HistoryAccessOption.readCommit(range.end()));

		// The prefix takes the index into account, so the same path string can give a different
		// prefix depending on what the index holds at that commit.
		String pathPrefix = ResourceServiceUtils.getUniformPathPrefixContainerAware(containerIndex,
				parameters.getUniformPath().toString());

		// The spec-item flag comes from the filter, so commit selection already honours that
		// option before any log entry is loaded.
		List<CommitDescriptor> relevantCommits = getRelevantCommits(range.start(), range.end(), pathPrefix,
				repositoryLogFilter.isSpecItemEntriesOnly());

		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);
		// The filter has to be configured before it is handed on, because the utility method only
		// calls filter() on it.
		repositoryLogFilter.setFilteringOptions(userAliasLookup);

		// Privacy details are set after the alias options, and the same storage system is used for
		// both.
		repositoryLogFilter.setPrivacyRelatedFilteringInfo(true, globalStorageSystem, getPermissions(), getUser());

		// The one alias lookup instance is shared by the filter and the entry resolver, so both
		// see the same alias data.
		return RepositoryChurnServiceUtils.getRepositoryLogEntriesForCommits(repositoryLogFilter, relevantCommits,
				getProjectStorageSystem(), LogEntryResolver.of(serviceInfo, userAliasLookup), LOGGER);
	}
}
