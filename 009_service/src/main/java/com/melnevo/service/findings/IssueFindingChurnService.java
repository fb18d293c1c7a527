/*
 * Serves GET requests for the aggregated finding churn of one issue in a project, with optional
 * exclusion of resolved and flagged findings. The path and query parameters feed the inherited
 * getFindingChurn lookup. The resulting list is then cut by the truncation options bound from the
 * same request and returned as the response body.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/issues/{issueId}/finding-churn")
public class IssueFindingChurnService extends FindingChurnByIssueServiceBase {

	/**
	 * Returns a summary of how much the number of findings was changed by all commits that reference the given
	 * issue.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(
		summary = "Get issue finding churn",
		description = "Determines an aggregated finding churn across all commits of the issue.",
		responses = {
			@ApiResponse(responseCode = "404", description = "Issue could not be found"),
			@ApiResponse(responseCode = "409", description = "Multiple issues for the provided ID found")
		},
		tags = {"Issues", "Findings"}
	)
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	public FindingChurnList getIssueFindingChurn(
		@Parameter(
			description = "ID of the issue to determine the finding churn for. The format is the connector ID of the originating " +
						  "issue tracker/requirements management tool (as specified in the connector settings in the project " +
						  "configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by " +
						  "the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" " +
						  "is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is " +
						  "then \"issues1|TS-123\". For compatibility reasons, using only the issue ID " +
						  "(e.g. \"TS-123\") is also supported but discouraged.",
			required = true
		)
		@PathParam("issueId") String issueId,

		@Parameter(
			description = "If set, findings that have already been resolved will not be included in the result"
		)
		@QueryParam("exclude-resolved-findings") boolean excludeResolvedFindings,

		@Parameter(
			description = "If set, findings that have been flagged as tolerated or false-positives will not "
						  + "be included in the result"
		)
		@QueryParam("exclude-flagged-findings") boolean excludeFlaggedFindings,

		@BeanParam FindingChurnTruncationParameter truncationParameter
	) throws StorageException {
		// The flags are passed as flagged first and resolved second, which is the reverse of their
		// declaration order in this method. A reorder here would silently swap the two filters.
		FindingChurnList findingChurn = getFindingChurn(issueId, excludeFlaggedFindings, excludeResolvedFindings);
		// The result of truncate, if any, is ignored and the same list object is returned below,
		// so any cutting must happen on the list itself.
		truncationParameter.truncate(findingChurn);
		// Returns the list that was passed through truncation, not a copy.
		return findingChurn;
	}
}
