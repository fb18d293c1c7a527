/*
 * Creates code review findings from a posted list of comments, each naming a file, a line range
 * and a message. The endpoint builds its options in code, with a fixed partition, an upload
 * message naming the current user and an auto-created session. It passes the comments to the
 * inherited process method as upload parts. processRequest turns each comment into a finding,
 * groups the findings by uniform path and writes all paths in one insertAndMergeImportInfos call.
 * ReviewFindingChangeMessageService also uses the public createReviewFinding helper, so both
 * services produce findings of the same shape.
 */
package com.melnevo.service.external.input;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.core.user.User;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

@Path("api/projects/{project}/findings/review-findings")
public class ReviewFindingImportService
		extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	@POST
	@Operation(summary = "Create review finding",
			description = "Creates a code review finding.",
			tags = "Findings",
			responses = {
					@ApiResponse(responseCode = "400",
							description = "Upload was rejected, because it refers to a timestamp too far back in " +
									"time.")
			})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void createReviewFinding(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds " +
					"since 1970) for which the data should be provided. This can optionally be prefixed" + " by the " +
					"name of the branch, followed by a colon.") @QueryParam("t")
			UnresolvedCommitDescriptor commit,
			@RequestBody(required = true)
			List<ReviewComment> reviewComments
	) throws StorageException {
		// Only the t query value comes from the request. The partition "code-review-findings" and
		// the upload message are fixed here, so callers cannot choose them.
		SessionBasedExternalAnalysisServiceQueryOptions parameters =
				new SessionBasedExternalAnalysisServiceQueryOptions();
		parameters.setCommit(commit);
		parameters.setUploadMessage("Code Review by " + serviceInfo.getUser().getFullName());
		parameters.setPartition("code-review-findings");
		// Copies into a list of the interface type because List<ReviewComment> is not assignable
		// to List<IExternalUploadRequestPart>.
		List<IExternalUploadRequestPart> requestParts = new ArrayList<>(reviewComments);
		process(EHttpMethod.POST, requestParts, parameters, "auto-create");
	}

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session,
								  ExternalAnalysisImportSessionIndex sessionIndex,
								  List<IExternalUploadRequestPart> externalData,
								  SessionBasedExternalAnalysisServiceQueryOptions parameters) throws StorageException {
		// One container collects the findings of every path, so the session index is written once
		// per request.
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();

		List<ReviewComment> reviewComments = new ArrayList<>();
		for (IExternalUploadRequestPart datum : externalData) {
			reviewComments.add((ReviewComment) datum);
		}
		// Groups by uniformPath: two comments on the same file end up in one list and one
		// ExternalAnalysisImportInfoFindings for that path.
		ListMap<String, DetachedFinding> reviewFindingsByPath = new ListMap<>();
		for (ReviewComment reviewComment : reviewComments) {
			DetachedFinding reviewFinding = createReviewFinding(reviewComment, getUser());
			reviewFindingsByPath.add(reviewComment.uniformPath, reviewFinding);
		}

		for (String uniformPath : reviewFindingsByPath.getKeys()) {
			List<DetachedFinding> findings = new ArrayList<>(reviewFindingsByPath.getCollection(uniformPath));
			infos.addInfo(new ExternalAnalysisImportInfoFindings(uniformPath, findings));
		}
		sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(infos));
	}

	/**
	 * Builds a TextRegionLocation from the comment's path and its start and end lines, with -1 for
	 * the two values before them. The lines are passed as given, without range checks.
	 */
	private static DetachedFinding createReviewFinding(ReviewComment reviewComment, User reviewer) {
		return createReviewFinding(reviewComment.message,
				new TextRegionLocation(reviewComment.uniformPath, -1, -1, reviewComment.startLine,
						reviewComment.endLine),
				reviewer);
	}

	/** Helper method to create a review finding for a given {@link ElementLocation} */
	public static DetachedFinding createReviewFinding(String message, ElementLocation location, User reviewer) {
		// The type "Review Comment" and group "Code Review" are fixed, and the reviewer's full
		// name is stored as the Reviewer property. reviewer must not be null, since its name is
		// read.
		DetachedFinding reviewFinding = new DetachedFinding(
				"Review Comment",
				"Code Review",
				message, location);
		reviewFinding.setProperty("Reviewer", reviewer.getFullName());
		return reviewFinding;
	}

	/**
	 * The fields are private and are written only by Jackson or the four-argument constructor. A
	 * JSON object without startLine or endLine leaves that line at the int default of 0.
	 */
	public static final class ReviewComment implements IExternalUploadRequestPart {

		@JsonProperty("uniformPath")
		private String uniformPath;

		@JsonProperty("message")
		private String message;

		@JsonProperty("startLine")
		private int startLine;

		@JsonProperty("endLine")
		private int endLine;

		@JsonCreator
		public ReviewComment() {
			// required for JSON deserialization
		}

		/** A {@link ReviewComment} for a range of lines in a file. */
		public ReviewComment(String uniformPath, String message, int startLine, int endLine) {
			this.uniformPath = uniformPath;
			this.message = message;
			this.startLine = startLine;
			this.endLine = endLine;
		}
	}
}
