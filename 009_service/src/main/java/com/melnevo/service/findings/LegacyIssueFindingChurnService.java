/*
 * Legacy, hidden GET endpoint for issue finding churn that forwards to IssueFindingChurnService.
 * The issue ID is the only input this path accepts. The delegate's other arguments are therefore
 * fixed or derived here. Whether resolved findings are excluded follows a project-level setting
 * read through JiraConnectorUtils. Flagged findings are never excluded, and the truncation options
 * are a freshly built parameter object.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.jira.JiraConnectorUtils;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The issue ID is a sub-path of this base path, so the endpoint answers on
 * p/{project}/issue-finding-churn/{issueId}.
 */
@Path("p/{project}/issue-finding-churn")
@LegacyApi
@Hidden
public class LegacyIssueFindingChurnService extends ApiBase {

	/**
	 * Passed to JiraConnectorUtils so that the helper can log under this class's logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used to obtain IssueFindingChurnService with its container injections applied, instead of
	 * constructing it directly.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns a summary of how much the number of findings was changed by all commits that reference the given
	 * issue. Delegates to {@link IssueFindingChurnService}.
	 */
	@GET
	@Operation(
			summary = "Get issue finding churn",
			description = "Determines an aggregated finding churn across all commits of the issue.",
			responses = {
					@ApiResponse(responseCode = "404", description = "Issue could not be found"),
					@ApiResponse(responseCode = "409", description = "Multiple issues for the provided ID found")
			},
			tags = {"Issues", "Findings"}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{issueId}")
	public FindingChurnList getIssueFindingChurn(
			@Parameter(
					description = "ID of the issue to determine the finding churn for. The format is the connector ID of the originating " +
							"issue tracker/requirements management tool (as specified in the connector settings in the project " +
							"configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by " +
							"the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" " +
							"is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is " +
							"then \"issues1|TS-123\". For compatibility reasons, using only the issue ID " +
							"(e.g. \"TS-123\") is also supported but discouraged."
			)
			@PathParam("issueId") String issueId
	) throws StorageException {
		// Obtained per request from the resource context rather than held in a field.
		IssueFindingChurnService issueFindingChurnService = resourceContext.getResource(IssueFindingChurnService.class);

		// Argument order follows the delegate: the second argument is excludeResolvedFindings,
		// taken from the project storage setting, and the third, excludeFlaggedFindings, is false.
		// No truncation query parameters are bound on this path, so a newly constructed
		// FindingChurnTruncationParameter is passed and its defaults decide any truncation.
		return issueFindingChurnService.getIssueFindingChurn(issueId,
				JiraConnectorUtils.shouldHideResolveFindingsInBadges(getProjectStorageSystem(), LOGGER), false, new FindingChurnTruncationParameter());
	}
}
