/*
 * Serves the REST endpoints for AI merge request reviews within one project. It reads the
 * project's default review prompt, reads the caller's stored reviews (latest, history and by
 * timestamp), previews macro expansion of a prompt, runs a new review through
 * AiMergeRequestReviewEngine, and reads, sets or clears per-finding ratings. Every review and
 * rating lookup is scoped to the merge request and the calling user's username from getUser(), so
 * users only see their own reviews. Prompt preview and review generation turn expected failures
 * into a FAILURE-typed JSON body with an error message instead of an error status, so clients
 * branch on the "type" property.
 */
package com.melnevo.service.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEngine;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewIndex;
import com.melnevo.index.ai.merge_request.AiReviewFindingRatingIndex;
import com.melnevo.index.ai.merge_request.MergeRequestReviewException;
import com.melnevo.index.ai.merge_request.macro.ExpandedPrompt;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.index.ai.merge_request.macro.MergeRequestMacroProcessor;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.lang.ObjectUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * API for merge request AI functionality.
 */
@NullMarked
@Path("api/projects/{project}/ai/merge-request")
public class MergeRequestAiService extends ApiBase {

	/**
	 * Used only by getAiMergeRequestReview, which hands it to a new review engine on each call.
	 */
	@Inject
	private IAiModelProvider aiModelProvider;

	/**
	 * Returns the default AI merge request review prompt template.
	 *
	 * @success.responseCode 200 on success
	 * @error.responseCode 404 if the project doesn't exist
	 * @error.responseCode 500 if review prompt couldn't be retrieved
	 */
	@Operation(summary = "Get default AI review prompt", description = "Returns the default prompt used for AI merge request reviews.", tags = {
			"Merge Requests", "AI"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Path("review/default-prompt")
	public String getDefaultAiReviewPrompt(@PathParam("project") PublicProjectId projectId)
			throws StorageException {
		// The lookup uses the internal project ID, which the base class resolves for this request,
		// and may return null.
		ProjectConfiguration config = ProjectUtils.retrieveProjectConfig(getInternalProjectId(), getIndexLayer());

		// A missing configuration is treated as an unknown project; the JAX-RS NotFoundException
		// becomes a 404, and the message quotes the public ID the client sent rather than the
		// internal one.
		ObjectUtils.requireNonNullElseThrow(config,
				() -> new NotFoundException("Project with ID '" + projectId + "' was not found."));

		return config.getAiMergeRequestReviewPromptTemplate();
	}

	/**
	 * Returns the latest stored AI merge request review for the given merge request and the current user.
	 * The wrapped review is null if no review exists.
	 *
	 * @success.responseCode 200 on success
	 * @error.responseCode 500 if an error occurred
	 */
	@Operation(summary = "Get stored AI review", description = "Returns the latest stored AI review for the given merge request and current user.", tags = "Merge Requests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Path("review")
	public StoredAiMergeRequestReview getStoredAiMergeRequestReview(
			@Parameter(description = "The ID of the merge request.") @QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId) throws StorageException {

		// An absent review is turned into null rather than an error, so this endpoint answers 200
		// with a null review instead of 404.
		AiMergeRequestReviewEntry entry = openProjectIndex(AiMergeRequestReviewIndex.class, null).getLatestReview(mergeRequestId, getUser().getUsername()).orElse(null);

		return new StoredAiMergeRequestReview(
				entry == null ? null : AiMergeRequestReviewDto.fromEntry(entry));
	}

	/**
	 * Wrapper around the stored AI merge request review or absence thereof.
	 */
	public record StoredAiMergeRequestReview(@JsonProperty("review") @Nullable AiMergeRequestReviewDto review) {
	}

	/**
	 * Returns metadata about past AI reviews (excluding the latest one) for the given merge request and
	 * the current user, newest first. Returns an empty list when there are no past entries.
	 *
	 * @success.responseCode 200 on success
	 * @error.responseCode 500 if an error occurred
	 */
	@Operation(summary = "Get AI review history", description = "Returns metadata of past AI reviews (excluding the latest) for the given merge request and current user, newest first.", tags = "Merge Requests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Path("review/history")
	public List<AiReviewHistoryEntryDto> getAiReviewHistory(
			@Parameter(description = "The ID of the merge request.") @QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId) throws StorageException {
		// History is per user; other users' reviews of the same merge request are never included.
		String username = getUser().getUsername();

		AiMergeRequestReviewIndex index = openProjectIndex(AiMergeRequestReviewIndex.class, null);
		List<AiMergeRequestReviewEntry> entries = index.getReviewEntries(mergeRequestId, username);

		// Index 0 is treated as the latest review, which getStoredAiMergeRequestReview already
		// serves, so zero or one entry leaves no history.
		if (entries.size() <= 1) {
			return CollectionUtils.emptyList();
		}

		// With three entries, subList(1, 3) yields the second and third, mapped to two history
		// DTOs; toList builds a new list rather than returning the subList view.
		return entries.subList(1, entries.size()).stream()
				.map(AiReviewHistoryEntryDto::fromEntry)
				.toList();
	}

	/**
	 * Returns a specific stored AI merge request review identified by timestamp.
	 *
	 * @success.responseCode 200 on success
	 * @error.responseCode 404 if no review exists for the given timestamp
	 * @error.responseCode 500 if an error occurred
	 */
	@Operation(summary = "Get AI review by timestamp", description = "Returns a specific stored AI review identified by its timestamp.", tags = "Merge Requests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Path("review/{timestamp}")
	public AiMergeRequestReviewDto getAiReviewByTimestamp(
			@Parameter(description = "The timestamp of the review.") @PathParam("timestamp") long timestamp,
			@Parameter(description = "The ID of the merge request.") @QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId) throws StorageException {
		String username = getUser().getUsername();

		// The timestamp is matched only among this user's reviews for the given merge request, so
		// another user's timestamp yields 404.
		AiMergeRequestReviewIndex index = openProjectIndex(AiMergeRequestReviewIndex.class, null);
		AiMergeRequestReviewEntry entry = index.getReview(mergeRequestId, username, timestamp).orElseThrow(() -> new NotFoundException("No AI review found for timestamp " + timestamp));

		return AiMergeRequestReviewDto.fromEntry(entry);
	}

	/**
	 * @success.responseCode 200 on success
	 * @error.responseCode 500 if an error occurred
	 */
	@Operation(summary = "Create prompt preview", description = "Creates a preview of the given prompt with expanded macros.", tags = "Merge Requests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@POST
	@Path("review/prompt-preview")
	public IAiPromptPreviewResult getPromptPreview(@RequestBody PromptPreviewRequestParameters params) throws StorageException {
		// The merge request ID arrives as a plain string in the JSON body and is parsed here,
		// unlike the GET endpoints, which bind it from a query parameter.
		MergeRequestIdentifier mergeRequestId = MergeRequestIdentifier.fromString(params.mergeRequestId);
		// The context gives the macro processor the index layer and internal project ID so macros
		// can resolve data for this merge request.
		MacroExpansionContext context = new MacroExpansionContext(mergeRequestId, getIndexLayer(), getInternalProjectId());
		try {
			var result = MergeRequestMacroProcessor.expandMacros(params.prompt, context);
			ExpandedPrompt expandedPrompt = result.expandedPrompt();
			return new IAiPromptPreviewResult.SuccessfulAiPromptPreviewResult(buildPreviewResult(expandedPrompt));
		} catch (MacroExpansionException e) {
			// A macro error is returned as a FAILURE result with HTTP 200; only StorageException
			// escapes as an error status.
			return new IAiPromptPreviewResult.FailedAiPromptPreviewResult(e.getMessage());
		}
	}

	/**
	 * Appends each attachment after the prompt text, separated by blank lines, e.g. text "A" with
	 * attachments ["B", "C"] gives "A\n\nB\n\nC". With no attachments the text is returned
	 * unchanged, without a trailing separator.
	 */
	private static String buildPreviewResult(ExpandedPrompt expandedPrompt) {
		if (expandedPrompt.attachments().isEmpty()) {
			return expandedPrompt.promptText();
		}
		return expandedPrompt.promptText() + "\n\n" + String.join("\n\n",
				expandedPrompt.attachments());
	}

	/**
	 * Body of the prompt preview request; both fields are plain strings, and the ID is parsed in
	 * getPromptPreview.
	 */
	public record PromptPreviewRequestParameters(
			@Parameter(description = "The ID of the merge request.", required = true) @JsonProperty("mergeRequestId") String mergeRequestId,

			@Parameter(description = "The prompt template with macros that should be expanded in the preview.", required = true) @JsonProperty("prompt") String prompt) {
	}

	/**
	 * The result is serialized with a "type" property of SUCCESS or FAILURE; the interface is
	 * sealed, so these two records are the only variants.
	 */
	@JsonTypeInfo(
			use = JsonTypeInfo.Id.NAME,
			property = "type"
	)
	@JsonSubTypes({
			@JsonSubTypes.Type(value = IAiPromptPreviewResult.SuccessfulAiPromptPreviewResult.class, name = "SUCCESS"),
			@JsonSubTypes.Type(value = IAiPromptPreviewResult.FailedAiPromptPreviewResult.class, name = "FAILURE")
	})
	public sealed interface IAiPromptPreviewResult {

		record SuccessfulAiPromptPreviewResult(@JsonProperty("result") String result) implements IAiPromptPreviewResult {
		}

		record FailedAiPromptPreviewResult(@JsonProperty("errorMessage") String errorMessage) implements IAiPromptPreviewResult {
		}
	}

	@Operation(
			summary = "Generate AI review with custom prompt",
			description = "Generates an AI review using the provided prompt.",
			tags = {"Merge Requests", "AI"}
	)
	@Path("review")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@POST
	public IMergeRequestAiReviewResult getAiMergeRequestReview(
			@Parameter(description = "The prompt to use for generating the review.", required = true) @RequestBody(required = true) MergeRequestReviewRequestParameters params, @Context HttpServletRequest servletRequest)
			throws StorageException, ServiceCallException, OidcStepUpAuthenticationRequiredException {
		// Chat model parameters for the review task are built from the servlet request before the
		// engine is created, because the engine takes them at construction.
		ChatModelParameters parameters = createChatModelParametersBuilder(EAiTask.MERGE_REQUEST_REVIEW, servletRequest).build();

		// A fresh engine is built for each request, so no engine state is shared between calls.
		AiMergeRequestReviewEngine reviewEngine = new AiMergeRequestReviewEngine(aiModelProvider, getIndexLayer(), getInternalProjectId(), parameters);
		MergeRequestIdentifier mergeRequestId = MergeRequestIdentifier.fromString(params.mergeRequestId);

		try {
			// The review runs synchronously within the HTTP request and is tied to the caller's
			// username.
			AiMergeRequestReviewEntry entry = reviewEngine.reviewMergeRequest(mergeRequestId, params.prompt, getUser().getUsername());
			return new IMergeRequestAiReviewResult.SuccessfulMergeRequestAiReviewResult(AiMergeRequestReviewDto.fromEntry(entry));
		} catch (MergeRequestReviewException e) {
			// Only MergeRequestReviewException becomes a FAILURE body; StorageException,
			// ServiceCallException and the step-up authentication exception propagate to the
			// caller.
			return new IMergeRequestAiReviewResult.FailedMergeRequestAiReviewResult(e.getMessage());
		}
	}

	/**
	 * Same shape as the preview request: the merge request ID as a string plus the prompt to send.
	 */
	public record MergeRequestReviewRequestParameters(
			@Parameter(description = "The id of the merge request to review.", required = true) @JsonProperty("mergeRequestId") String mergeRequestId,

			@Parameter(description = "The prompt to use for generating the review.", required = true) @JsonProperty("prompt") String prompt
	) {
	}

	/**
	 * Same SUCCESS/FAILURE "type" scheme as the preview result, but the success variant carries
	 * the full review DTO.
	 */
	@JsonTypeInfo(
			use = JsonTypeInfo.Id.NAME,
			property = "type"
	)
	@JsonSubTypes({
			@JsonSubTypes.Type(value = IMergeRequestAiReviewResult.SuccessfulMergeRequestAiReviewResult.class, name = "SUCCESS"),
			@JsonSubTypes.Type(value = IMergeRequestAiReviewResult.FailedMergeRequestAiReviewResult.class, name = "FAILURE")
	})
	public sealed interface IMergeRequestAiReviewResult {

		record SuccessfulMergeRequestAiReviewResult(@JsonProperty("result") AiMergeRequestReviewDto result) implements IMergeRequestAiReviewResult {
		}

		record FailedMergeRequestAiReviewResult(@JsonProperty("errorMessage") String errorMessage) implements IMergeRequestAiReviewResult {
		}
	}

	/**
	 * Gets the ratings of all findings in an AI review.
	 *
	 * @success.responseCode 200 on success
	 * @error.responseCode 500 if an error occurred
	 */
	@Operation(summary = "Get AI review finding ratings", description = "Gets the ratings of all findings in an AI review.", tags = "Merge Requests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Path("review/{reviewId}/ratings")
	public Map<String, EAiReviewFindingRating> getAiReviewFindingRatings(
			@Parameter(description = "The ID of the review.") @PathParam("reviewId") String reviewId) throws StorageException {
		AiReviewFindingRatingIndex index = openProjectIndex(AiReviewFindingRatingIndex.class, null);
		// Unlike the rating writes, this read does not check that the review exists; the result
		// comes straight from the rating index for this user.
		return index.getRatings(reviewId, getUser().getUsername());
	}

	/**
	 * Sets the rating for a finding within an AI review.
	 *
	 * @success.responseCode 204 on success
	 * @error.responseCode 404 if the review or finding doesn't exist
	 * @error.responseCode 500 if an error occurred
	 */
	@Operation(summary = "Set AI review finding rating", description = "Sets the rating for a finding within an AI review.", tags = "Merge Requests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PUT
	@Path("review/{reviewId}/findings/{findingId}/rating")
	public void setAiReviewFindingRating(
			@Parameter(description = "The ID of the review.") @PathParam("reviewId") String reviewId,
			@Parameter(description = "The ID of the finding.") @PathParam("findingId") String findingId,
			@Parameter(description = "The ID of the merge request.") @QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId,
			@RequestBody(required = true) AiReviewFindingRatingRequest body) throws StorageException {
		String username = getUser().getUsername();
		// The existence check runs before the write, so a rating can never be stored for an
		// unknown review or finding; a failure throws 404 and nothing is written.
		verifyReviewAndFindingExist(mergeRequestId, username, reviewId, findingId);

		AiReviewFindingRatingIndex index = openProjectIndex(AiReviewFindingRatingIndex.class, null);
		// The rating is keyed by review ID, username and finding ID, the same triple used by
		// deleteAiReviewFindingRating.
		AiReviewFindingRatingIndex.AiReviewFindingRating rating = new AiReviewFindingRatingIndex.AiReviewFindingRating(reviewId, username, findingId, body.rating());
		index.setRating(rating);
	}

	/**
	 * Clears the user's rating for a finding within an AI review.
	 *
	 * @success.responseCode 204 on success
	 * @error.responseCode 404 if the review or finding doesn't exist
	 * @error.responseCode 500 if an error occurred
	 */
	@Operation(summary = "Clear AI review finding rating", description = "Clears the user's rating for a finding within an AI review.", tags = "Merge Requests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@DELETE
	@Path("review/{reviewId}/findings/{findingId}/rating")
	public void deleteAiReviewFindingRating(
			@Parameter(description = "The ID of the review.") @PathParam("reviewId") String reviewId,
			@Parameter(description = "The ID of the finding.") @PathParam("findingId") String findingId,
			@Parameter(description = "The ID of the merge request.") @QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId) throws StorageException {
		String username = getUser().getUsername();
		// The check also runs before deleting, so clearing a rating for an unknown review or
		// finding answers 404 even though nothing would be removed.
		verifyReviewAndFindingExist(mergeRequestId, username, reviewId, findingId);

		AiReviewFindingRatingIndex index = openProjectIndex(AiReviewFindingRatingIndex.class, null);
		// The identifier uses the same (review, user, finding) triple under which
		// setAiReviewFindingRating stored the rating.
		index.removeRating(new AiReviewFindingRatingIndex.AiReviewFindingRatingIdentifier(reviewId, username, findingId));
	}

	/**
	 * Finds the review by its response ID within the caller's reviews of the given merge request,
	 * then scans its findings for the ID. It throws a 404 with a distinct message for a missing
	 * review versus a missing finding.
	 */
	private void verifyReviewAndFindingExist(MergeRequestIdentifier mergeRequestId, String username, String reviewId, String findingId) throws StorageException {
		AiMergeRequestReviewIndex reviewIndex = openProjectIndex(AiMergeRequestReviewIndex.class, null);
		AiReviewResponse response = reviewIndex.getReviewByResponseId(mergeRequestId, username, reviewId).map(AiMergeRequestReviewEntry::response).orElseThrow(() -> new NotFoundException("No AI review with ID " + reviewId));
		// A linear scan with exact, case-sensitive string equality on finding IDs.
		boolean findingExists = response.findings().stream()
				.anyMatch(finding -> finding.id().equals(findingId));
		if (!findingExists) {
			throw new NotFoundException("No finding with ID " + findingId + " in review " + reviewId);
		}
	}

	/**
	 * Request body for setting a finding rating.
	 *
	 * @param rating The rating to set.
	 */
	@NullMarked
	public record AiReviewFindingRatingRequest(@JsonProperty("rating") EAiReviewFindingRating rating) {
	}
}
