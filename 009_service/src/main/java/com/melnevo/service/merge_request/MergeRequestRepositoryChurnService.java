/*
 * Returns the repository log entries for the commits that a merge request's source branch adds on
 * top of its target. Both commit descriptors are resolved first. A repository log filter is then
 * set up with a user alias lookup and with privacy filtering for the current user and permissions.
 * The source-only ancestors from the merge-base info, fetched using the optional cache key, become
 * the extended log entries that are returned.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.commits.ExtendedRepositoryLogEntry;
import com.melnevo.service.commits.LogEntryResolver;
import com.melnevo.service.commits.RepositoryLogFilter;
import com.melnevo.service.findings.RepositoryChurnServiceUtils;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/merge-requests/repository-churn")
public class MergeRequestRepositoryChurnService extends DirectedCommitDeltaServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(summary = "Get merge request repository churn", description = "Retrieves the merge request repository churn.", //
			tags = "Merge Requests", responses = @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", description = "Could not find a common ancestor commit for source commit and target commit. Maybe the analyzed history is too short?"))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ExtendedRepositoryLogEntry> getMergeRequestRepositoryChurn(
			@Parameter(description = "ID of the project which analyzes the merge request.") @PathParam("project") IProjectId projectId,
			@Parameter(description = "Source commit descriptor.", required = true) @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit,
			@Parameter(description = "Target commit descriptor.", required = true) @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit,
			@Parameter(description = "Key of a precomputed merge-base info object.") @QueryParam("merge-base-cache-key") String cacheKey,
			@BeanParam RepositoryLogFilter repositoryLogFilter) throws StorageException {
		// The arguments are passed as suppliers, so asPrintableProjectId, which needs an index
		// lookup, only runs when trace logging is enabled.
		LOGGER.traceEntry("Getting repository churn for merge request from '{}' to '{}' on project '{}'.",
				() -> unresolvedSourceCommit, () -> unresolvedTargetCommit, () -> asPrintableProjectId(projectId));

		CommitDescriptor sourceCommit = resolve(unresolvedSourceCommit);
		CommitDescriptor targetCommit = resolve(unresolvedTargetCommit);

		// One alias lookup is shared by the filter and the log entry resolver, so both map user
		// names the same way.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		repositoryLogFilter.setFilteringOptions(userAliasLookup);
		repositoryLogFilter.setPrivacyRelatedFilteringInfo(true, getGlobalStorageSystem(), getPermissions(), getUser());
		// Only the source's ancestors that are not ancestors of the target are listed, so commits
		// already in the target never count as churn.
		return LOGGER.traceExit(RepositoryChurnServiceUtils.getRepositoryLogEntriesForCommits(repositoryLogFilter,
				getMergeBaseInfo(sourceCommit, targetCommit, cacheKey).getAncestorsOfSource(), getProjectStorageSystem(),
				LogEntryResolver.of(serviceInfo, userAliasLookup),
				LOGGER));
	}

	/**
	 * A StorageException here is swallowed and a placeholder is shown, so a failed lookup never
	 * breaks the request just because of trace logging.
	 */
	private String asPrintableProjectId(IProjectId projectId) {
		try {
			return getIndexLayer().resolveToPrimaryPublicProjectId(projectId).toString();
		} catch (StorageException e) {
			return "(unknown project)";
		}
	}
}
