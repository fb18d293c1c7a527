/*
 * Serves suggested tests for a merge request through a REST GET endpoint. The commits are taken
 * from the query or, when a side is left at its default, filled in from the merge request stored
 * in the project's merge request index. The resolved pair is wrapped as target/source query
 * options. These options are passed with the partition parameters, the merge-base cache key and
 * the merge request ID to the inherited getTestSuggestions. A request with no ID must name both
 * commits, or it fails as a bad request.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.testimpact.TestSuggestions;
import com.melnevo.service.testimpact.TgaBasedTestSuggestionsServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Provides a RESTful interface to access information related to a TGA-based change-based testing of the merge request.
 */
@Path("api/projects/{project}/merge-requests/test-suggestions")
public class MergeRequestTestSuggestionsService extends TgaBasedTestSuggestionsServiceBase {

	/**
	 * Callers give either merge-request-id or both source and target; an explicitly given commit
	 * always wins over the branch recorded on the merge request.
	 */
	@GET
	@Operation(summary = "Get merge request impacted tests", description = "Retrieves the suggested tests for a merge request. "
			+ "You can either specify the merge request via its ID or"
			+ " by specifying the source and target branch head commits.", tags = {
					"Merge Requests", "Test Intelligence" }, responses = { @ApiResponse(responseCode = "400", description = "Could not find a common ancestor commit for source commit and target commit. Maybe the analyzed history is too short?"), })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_6_0)
	public TestSuggestions getMergeRequestTestSuggestions(
			@Parameter(description = "The ID of the merge request. The format is " +
					"\"<repository-name>/<merge-request-id>\"") @QueryParam("merge-request-id") @Nullable MergeRequestIdentifier mergeRequestId,

			@Parameter(description = "Source commit descriptor. This is usually the source branch name with suffixed with \":HEAD\" to refer to "
					+ "the the latest commit on that branch.") @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit,

			@Parameter(description = "Target commit descriptor. This is usually the branch name with suffixed with \":HEAD\" to refer to "
					+ "the the latest commit on that branch.") @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit,

			@Parameter(description = "Key of a precomputed merge-base info object.") @QueryParam("merge-base-cache-key") String cacheKey,
			@BeanParam TiaPartitionsQueryParams partitionInfo,
			@QueryParam("include-executed-tests") @Parameter(description = "By default, tests that have at least passed once after all the methods that it covers were changed are omitted from the response. If set to true the already executed tests are also included.") boolean includeExecuted)
			throws StorageException, InterruptedException, RepositoryException, BranchPointNotFoundException {
		// Objects.toString with a null default turns a missing ID into null rather than the text
		// "null" before it goes into the query options.
		return getTestSuggestions(partitionInfo, null,
				getSourceAndTargetCommits(mergeRequestId, unresolvedSourceCommit, unresolvedTargetCommit),
				new TgaRequestQueryOptions(false, null, true, null, cacheKey, Objects.toString(mergeRequestId, null)), includeExecuted);
	}

	private @NonNull TimeIntervalBasedServiceQueryOptions getSourceAndTargetCommits(
			@Nullable MergeRequestIdentifier mergeRequestId, UnresolvedCommitDescriptor unresolvedSourceCommit,
			UnresolvedCommitDescriptor unresolvedTargetCommit) throws StorageException {
		// Without an ID, only the merge request could supply a branch for a side left
		// default-at-head, so both sides must be given explicitly.
		if (mergeRequestId == null && (unresolvedSourceCommit.isDefaultAtHead() || unresolvedTargetCommit
				.isDefaultAtHead())) {
			throw new BadRequestException("Merge request ID or source/target branches are required!");
		}
		if (mergeRequestId != null) {
			MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
			Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(mergeRequestId);
			// An unknown ID ends the request with 404 rather than falling back to the commits in
			// the query.
			if (mergeRequest.isEmpty()) {
				throw new NotFoundException("No merge request with ID " + mergeRequestId + "!");
			}

			// Only sides still at their default are replaced. Example: ID "repo/42", source
			// "feature:HEAD", target omitted gives a source of feature:HEAD and a target of the
			// merge request's target branch at Long.MAX_VALUE.
			if (unresolvedSourceCommit.isDefaultAtHead()) {
				// Long.MAX_VALUE is the largest possible timestamp, paired here with the merge
				// request's source branch.
				unresolvedSourceCommit = new UnresolvedCommitDescriptor(mergeRequest.get().sourceBranch,
						Long.MAX_VALUE);
			}

			if (unresolvedTargetCommit.isDefaultAtHead()) {
				unresolvedTargetCommit = new UnresolvedCommitDescriptor(mergeRequest.get().targetBranch,
						Long.MAX_VALUE);
			}
		}
		// The target descriptor is the first constructor argument and the source descriptor the
		// second.
		return new TimeIntervalBasedServiceQueryOptions(unresolvedTargetCommit, unresolvedSourceCommit);
	}
}
