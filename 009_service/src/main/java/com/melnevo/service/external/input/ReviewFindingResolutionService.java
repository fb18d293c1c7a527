/*
 * Exposes a POST endpoint that marks a code review finding as resolved by uploading it through an
 * auto-created external analysis session. The endpoint builds query options from the finding ID
 * and the commit. The inherited process method then creates a session and calls processRequest in
 * the base class, which looks up the finding and calls createAnalysisImportInfoFindings here.
 * Because the session ID is auto-create, process then commits the session. The finding is wrapped
 * in an import info keyed by the uniform path of its location.
 */
package com.melnevo.service.external.input;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Allows marking code review finding as resolved so they disappear from the open finding list.
 */
@Path("api/projects/{project}/review-findings/{findingId}/resolution")
public class ReviewFindingResolutionService extends ReviewFindingServiceBase<ReviewFindingServiceQueryOptions> {

	/**
	 * Resolve the finding with the given ID at the given commit.
	 *
	 * @param findingId              ID of the finding to be resolved.
	 */
	@POST
	@Operation(summary = "Resolve code review finding", description = "Mark the provided code review finding as resolved.", tags = "Findings", responses = {
			@ApiResponse(responseCode = "404", description = "Finding with given ID not found."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time.") })
	@RequiresProjectPermission({EProjectPermission.VIEW})
	public void resolveReviewFinding(
			@Parameter(description = "ID of the resolved finding") @PathParam("findingId") String findingId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		// Records the finding ID in the status log manager, so it appears among the processing
		// messages stored with the upload status.
		logManager.logParameter("id", findingId);

		// The upload message names the resolving user. The session is auto-created from these same
		// options, so checkParameters later compares the message with itself and passes; the
		// partition is fixed by the options constructor.
		ReviewFindingServiceQueryOptions parameters = new ReviewFindingServiceQueryOptions(commit, findingId, "Code Review Finding Resolution by " + serviceInfo.getUser().getFullName());
		// No request body parts are passed. The auto-create session ID makes process create a
		// fresh session and commit it right after processing, so each call yields its own
		// committed session.
		process(EHttpMethod.POST, null, parameters, AUTO_CREATE_SESSION_PARAMETER);
	}

	@Override
	protected ExternalAnalysisImportInfoFindings createAnalysisImportInfoFindings(TrackedFinding trackedFinding,
	                                                                              ReviewFindingServiceQueryOptions parameters) {
		// Wraps the single tracked finding in a one-element list, passes an empty list as the
		// second argument, and keys the info by the file path of the finding's location.
		return new ExternalAnalysisImportInfoFindings(trackedFinding.getLocation().getUniformPath(), Collections.emptyList(),
				List.of(trackedFinding));
	}
}
