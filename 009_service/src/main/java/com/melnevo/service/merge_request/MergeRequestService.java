/*
 * Serves read endpoints for a project's merge requests and one administrative endpoint that clears
 * the merge request index. Reads open the merge request, voting record and delta indexes as
 * needed. They join those per merge request through addVoteAndFindingsSummaryToMergeRequest, which
 * attaches the newest vote for the source branch and a finding churn count from the stored delta.
 * The list endpoint does that join for every merge request in parallel and then hands the result
 * to the filter and sort helper. The single-item and delta endpoints return null when nothing is
 * stored, which the API documents as a 204 response.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.merge_request.ExtendedMergeRequest;
import com.melnevo.index.merge_request.ExtendedMergeRequestsInfo;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.findings.FindingChurnTruncationParameter;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/merge-requests")
public class MergeRequestService extends ApiBase {
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "List of merge requests, total number and existing status.", tags = "Merge Requests")
	public ExtendedMergeRequestsInfo listMergeRequests(
			@BeanParam MergeRequestOptions mergeRequestOptions)
			throws StorageException, ExecutionException, InterruptedException {
		// All three indexes are opened once before the parallel step, and every worker uses these
		// same instances through the lambda below.
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		VotingRecordIndex votingRecordIndex = openProjectIndex(VotingRecordIndex.class, null);
		MergeRequestDeltaIndex mergeRequestDeltaIndex = openProjectIndex(MergeRequestDeltaIndex.class, null);

		// Enriches each stored merge request on the parallel task executor and gathers the results
		// into an ArrayList, which is handed on to the filter and sort step.
		List<ExtendedMergeRequest> extendedMergeRequests = getParallelTaskExecutor().computeInParallel(
				mergeRequestIndex.getAllMergeRequests(),
				it -> addVoteAndFindingsSummaryToMergeRequest(votingRecordIndex, mergeRequestDeltaIndex, it),
				Collectors.toCollection(ArrayList::new));

		// Filtering and sorting are decided by the request options inside the helper; this method
		// filters nothing itself.
		return MergeRequestFilterSortUtils.sortedFilteredMergeRequests(mergeRequestOptions,
				extendedMergeRequests);
	}

	@GET
	@Path("{idWithRepository}/delta")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get a merge request analysis delta", tags = "Merge Requests")
	@ApiResponse(responseCode = "204", description = "Merge request delta for the merge request with the given ID is null.")
	public MergeRequestDeltaIndex.@Nullable MergeRequestDelta getMergeRequestDelta(
			@PathParam("idWithRepository") MergeRequestIdentifier idWithRepository,
			@BeanParam FindingChurnTruncationParameter truncationParameter)
			throws StorageException {
		MergeRequestDeltaIndex mergeRequestDeltaIndex = openProjectIndex(MergeRequestDeltaIndex.class, null);
		// The churn list of the stored delta object itself is truncated, and that same object is
		// returned; a missing delta yields null, documented as a 204 response.
		return mergeRequestDeltaIndex.getDelta(idWithRepository)
				.map(delta -> {
					truncationParameter.truncate(delta.findingChurnList);
					return delta;
				})
				.orElse(null);
	}

	@GET
	@Path("{idWithRepository}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get a single merge request", tags = "Merge Requests")
	@ApiResponse(responseCode = "204", description = "Merge request with the given ID does not exist.")
	public @Nullable ExtendedMergeRequest getMergeRequest(
			@PathParam("idWithRepository") MergeRequestIdentifier idWithRepository)
			throws StorageException {
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		Optional<MergeRequest> mergeRequestOpt = mergeRequestIndex.getMergeRequest(idWithRepository);
		// Returns before the voting and delta indexes are opened, so an unknown identifier costs
		// only the one merge request lookup.
		if (mergeRequestOpt.isEmpty()) {
			return null;
		}
		MergeRequest mergeRequest = mergeRequestOpt.get();
		VotingRecordIndex votingRecordIndex = openProjectIndex(VotingRecordIndex.class, null);
		MergeRequestDeltaIndex mergeRequestDeltaIndex = openProjectIndex(MergeRequestDeltaIndex.class, null);
		return addVoteAndFindingsSummaryToMergeRequest(votingRecordIndex, mergeRequestDeltaIndex, mergeRequest);
	}

	/**
	 * Clears the merge request index, but keeps the last merge request poll timestamps.
	 */
	@DELETE
	@Hidden
	@Path("clear-index-without-polling-timestamps")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearMergeRequestIndexWithoutResettingPollingTimestamps() throws StorageException {
		// Keeping the poll timestamps is what separates this from the rerun-synchronizers
		// endpoint, which resets the timestamp to the epoch.
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		mergeRequestIndex.clearIndexExceptLastPollTimestamp();
	}

	/**
	 * The vote is looked up by source branch, not by merge request identifier, so two merge
	 * requests from the same branch get the same newest record; the churn count is null when no
	 * delta is stored for the identifier.
	 */
	private static ExtendedMergeRequest addVoteAndFindingsSummaryToMergeRequest(VotingRecordIndex votingRecordIndex,
																												MergeRequestDeltaIndex mergeRequestDeltaIndex, MergeRequest it) throws StorageException {
		return new ExtendedMergeRequest(it,
				votingRecordIndex.getNewestRecordForBranch(it.getSourceBranch()),
				mergeRequestDeltaIndex.getDelta(it.identifier)
				.map(t -> new FindingChurnCount(t.findingChurnList)).orElse(null));
	}
}
