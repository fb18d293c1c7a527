/*
 * Changes the message of an existing review finding by replaying it as an auto-created upload. The
 * endpoint packs the commit, finding id, new message and a commit message naming the current user
 * into nested options, then runs the inherited process with no request parts. The
 * createAnalysisImportInfoFindings override builds a fresh review finding with the new message at
 * the tracked finding's location. It returns that finding together with the tracked finding for
 * the same uniform path.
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

import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/review-findings/{findingId}/message")
public class ReviewFindingChangeMessageService
		extends ReviewFindingServiceBase<ReviewFindingChangeMessageService.ReviewFindingChangeMessageServiceQueryOptions> {

	/** Sets the message for the given finding. */
	@POST
	@Operation(summary = "Changes review finding message",
			description = "Change the message of a review finding.",
			tags = "Findings",
			responses = {
					@ApiResponse(responseCode = "404", description = "Finding with given ID not found."),
					@ApiResponse(responseCode = "400",
							description = "Upload was rejected, because it refers to a timestamp too far back in " +
									"time.")
			})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void changeReviewFindingMessage(@Parameter(description = "ID of the resolved finding")
										   @PathParam("findingId") String findingId,
										   @Parameter(description = "The new finding message")
										   @QueryParam("message") String message,
										   @Parameter(description =
												   "This parameter can be used to pass a timestamp giving the time (in milliseconds " +
														   "since 1970) for which the data should be provided. This can optionally be " +
														   "prefixed" + " by the name of the branch, followed by a colon.")
										   @QueryParam("t") UnresolvedCommitDescriptor commit
	) throws StorageException {
		// The commit message is "Code Review Finding Change by " plus the user's full name. The
		// new finding message travels separately in the options.
		ReviewFindingChangeMessageServiceQueryOptions parameters =
				new ReviewFindingChangeMessageServiceQueryOptions(commit, findingId, message,
						"Code Review Finding Change by " + serviceInfo.getUser().getFullName());
		// No request parts are passed because everything the change needs is carried in the
		// options.
		process(EHttpMethod.POST, null, parameters, "auto-create");
	}

	@Override
	protected ExternalAnalysisImportInfoFindings createAnalysisImportInfoFindings(TrackedFinding trackedFinding,
																				  ReviewFindingChangeMessageServiceQueryOptions parameters) {
		// Reuses ReviewFindingImportService's helper, so the new finding has the same type, group
		// and Reviewer property as a newly created review comment. The reviewer recorded is the
		// current user, not whoever wrote the tracked finding.
		DetachedFinding newFinding = ReviewFindingImportService.createReviewFinding(parameters.findingMessage,
				trackedFinding.getLocation(),
				getUser());
		return new ExternalAnalysisImportInfoFindings(trackedFinding.getLocation().getUniformPath(),
				List.of(newFinding), List.of(trackedFinding));
	}

	/**
	 * Adds the new finding message to the base options. Its private constructor means only this
	 * file creates instances.
	 */
	static class ReviewFindingChangeMessageServiceQueryOptions extends ReviewFindingServiceQueryOptions {

		private final String findingMessage;

		private ReviewFindingChangeMessageServiceQueryOptions(UnresolvedCommitDescriptor commit, String findingId,
															  String findingMessage, String commitMessage) {
			super(commit, findingId, commitMessage);
			this.findingMessage = findingMessage;
		}
	}
}
