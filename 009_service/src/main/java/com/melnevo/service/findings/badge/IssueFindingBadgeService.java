/*
 * Serves a GET endpoint that returns an SVG finding badge for one issue as bytes. The finding
 * churn for the issue is loaded through the inherited lookup and turned into a finding delta. That
 * delta is drawn by FindingBadgeCreator with zero segments shown, so all three counts always
 * appear, even when every count is zero.
 */
package com.melnevo.service.findings.badge;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.jira.JiraConnectorUtils;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.service.findings.FindingChurnByIssueServiceBase;
import com.melnevo.service.framework.authentication.Badge;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Provide issue findings badge using only issue ID. */
@Path("api/projects/{project}/issues/{issueId}/findings-badge")
public class IssueFindingBadgeService extends FindingChurnByIssueServiceBase {

	/**
	 * Handed to JiraConnectorUtils while it reads the project setting below.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Retrieve issue findings badge using only issue ID. */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Badge
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get issue finding badge", description = "Creates a finding badge for the given issue.", tags = {
			"Issues", "Findings", "Badge" },
            responses = {
                    @ApiResponse(responseCode = "404", description = "Issue with provided ID could not be found.", content = {@Content(mediaType = "image/svg+xml", schema = @Schema(description = "Error badge with message.", implementation = String.class))}),
                    @ApiResponse(responseCode = "409", description = "Multiple issues for the provided ID found", content = {@Content(mediaType = "image/svg+xml", schema = @Schema(description = "Error badge with message.", implementation = String.class))}),
            }
    )
	@Produces("image/svg+xml")
	public byte[] getIssueFindingBadge(
			@Parameter(description = "ID of the issue to create a finding badge for. "
					+ "The format is the connector ID of the originating issue tracker/requirements management tool "
					+ "(as specified in the connector settings in the project configuration), followed by the "
					+ "separator '|', followed by the ID of the issue, as it is provided by the external issue "
					+ "tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported "
					+ "using an issue tracker connector with the connector ID \"issues1\". "
					+ "The expected ID is then \"issues1|TS-123\". For compatibility reasons, using only the issue ID "
					+ "(e.g. \"TS-123\") is also supported but discouraged.")
			@PathParam("issueId") String issueId) throws StorageException {
		// The third argument comes from the project storage and controls whether resolved findings
		// are hidden in badges.
		FindingChurnList findingChurn = getFindingChurn(issueId,
				true, JiraConnectorUtils.shouldHideResolveFindingsInBadges(getProjectStorageSystem(), LOGGER));
		return createBadge(findingChurn);
	}

	private static byte[] createBadge(FindingChurnList issueFindingChurn) {
		// Only the three churn categories are carried into the delta; the badge is built from
		// these counts alone.
		FindingDelta delta = FindingDelta.create(issueFindingChurn.getAddedFindings(),
				issueFindingChurn.getFindingsInChangedCode(), issueFindingChurn.getRemovedFindings());
		// Passing true means the gray badge is never used here, and zero counts are printed as
		// segments.
		return StringUtils.stringToBytes(new FindingBadgeCreator(delta, true).createBadge());
	}
}
