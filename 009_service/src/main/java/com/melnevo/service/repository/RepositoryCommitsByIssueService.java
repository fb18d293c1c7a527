/*
 * REST endpoint that lists the commits linked to one issue. It first looks the issue up through
 * the issue history and issue indexes and answers 404 when nothing is found. It then reads the
 * commit-to-issue mapping index using the found issue's own id. The result is a list of commit
 * descriptors, empty when no mapping exists.
 */
package com.melnevo.service.repository;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.wia.MelnevoIssue;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Nested under an issue path so that issueId is a path segment. The project segment is resolved by
 * the ApiBase machinery.
 */
@Path("api/projects/{project}/issues/{issueId}/commits")
public class RepositoryCommitsByIssueService extends ApiBase {

	/**
	 * Returns a list of commits associated for the issue.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get issue commits", description = "Returns the list of commits associated with the issue specified after the slash.", responses = {
			@ApiResponse(responseCode = "404", description = "No issue with the given ID exists!"),
			@ApiResponse(responseCode = "409", description = "Multiple issues with the given ID exist!") }, tags = "Issues")
	public List<CommitDescriptor> getIssueCommits(
			@Parameter(description = "ID of the issue to retrieve the commits for. The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\". For compatibility reasons, using only the issue ID (e.g. \"TS-123\") is also supported but discouraged.") @PathParam("issueId") String issueId)
			throws StorageException {
		// Both issue indexes are opened before the lookup because the helper needs the history and
		// the current issue data together.
		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);

		// The issue index is passed cast to IssueIndexBase to match the helper's parameter type.
		// The helper receives the raw id text as given, in either the connector-prefixed or the
		// short form.
		Optional<MelnevoIssue> issue = IssueUtils.getSingleIssueHistoryForId(issueHistoryIndex,
				(IssueIndexBase) issueIndex, issueId, false);
		// An empty result becomes a JAX-RS NotFoundException, which the container maps to the
		// documented 404.
		if (issue.isEmpty()) {
			throw new NotFoundException("Unknown issue with id '" + issueId + "'.");
		}

		// The mapping index is opened only after the issue is found, so unknown ids never touch
		// it.
		RepositoryCommitIssueMappingIndex commitToIssueMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);

		// The lookup uses the id of the found issue rather than the path text. emptyIfNull turns a
		// missing mapping into an empty list, so an issue without commits yields [] and not null.
		return CollectionUtils.emptyIfNull(commitToIssueMappingIndex.getCommitsForIssue(issue.get().getId()));
	}

}
