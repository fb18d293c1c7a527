package com.melnevo.service.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.MergeBaseResolver;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The merge-base commit and the ancestor commits for a specific merge-request
 */
@Path("api/projects/{project}/merge-requests/parent-info")
public class MergeRequestParentInfoService extends ApiBase {

	/**
	 * Retrieves information on the parent commits for a merge request (merge-base, source-only ancestors).
	 * <p>
	 * The source commit is the branch with the latest changes which should be merged into the target commit.
	 * <p>
	 * The merge-base is the commit that is the ancestor of the source commit and the target commit which is the
	 * youngest and most specialized.
	 * <p>
	 * The source commit-only ancestors are the commits that are the ancestor of the source commit, but not the target
	 * commit.
	 * <p>
	 */
	@GET
	@Operation(summary = "Get merge request parent info", description = "Retrieves information on the parent commits for a merge request (merge-base, source-only ancestors).", //
			tags = "Merge Requests", responses = {
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", description = "Invalid parameters provided."), //
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Could not find common ancestor commit for the source and target commits."), //
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MergeRequestParentInfoTransport getMergeRequestParentInfo( //
			@Parameter(description = "The source commit descriptor.", required = true) @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit, //
			@Parameter(description = "The target commit descriptor.", required = true) @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit, //
			@Parameter(description = "Whether only the merge-base field in the result object should be filled.") @QueryParam("merge-base-only") boolean mergeBaseOnly)
			throws StorageException {

		// Both commits are resolved before the try block, so a resolution failure here propagates
		// on its own path and is not turned into the BadRequestException below.
		CommitDescriptor sourceCommit = resolve(unresolvedSourceCommit);
		CommitDescriptor targetCommit = resolve(unresolvedTargetCommit);

		try {
			Optional<MergeBaseInfo> mergeParentInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit,
					targetCommit, openCommitDescriptorIndex());

			MergeRequestParentInfoTransport transportObject;

			// In both present cases the computed info is written to the merge-base cache and its
			// key is returned, so later calls can reuse it. Only the transport payload differs:
			// with merge-base-only the full info is left null.
			if (mergeBaseOnly && mergeParentInfo.isPresent()) {
				String storageKey = openProjectIndex(MergeBaseCacheIndex.class, null).insertMergeParentInfoFor(
						mergeParentInfo.get(), sourceCommit, targetCommit);
				transportObject = new MergeRequestParentInfoTransport(mergeParentInfo.get().getMergeBase(), null,
						storageKey);
			} else if (mergeParentInfo.isPresent()) {
				String storageKey = openProjectIndex(MergeBaseCacheIndex.class, null).insertMergeParentInfoFor(
						mergeParentInfo.get(), sourceCommit, targetCommit);
				transportObject = new MergeRequestParentInfoTransport(mergeParentInfo.get().getMergeBase(),
						mergeParentInfo.get(), storageKey);
			} else {
				// An empty result means the two commits share no ancestor in the analyzed history,
				// which maps to 404 rather than 400.
				throw new NotFoundException(
						"Could not find a common ancestor commit for " + sourceCommit + " and " + targetCommit
								+ ". Maybe the analyzed history is too short?");
			}

			return transportObject;

		} catch (CommitResolutionException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Response body for the parent-info endpoint. mergeBase is always set, fullMergeParentInfo is
	 * null when only the merge base was requested, and cacheStorageKey is the key under which the
	 * info was stored.
	 */
	public static class MergeRequestParentInfoTransport {
		@JsonProperty("mergeBase")
		public CommitDescriptor mergeBase;

		@JsonProperty("fullMergeParentInfo")
		public @Nullable MergeBaseInfo fullMergeParentInfo;

		@JsonProperty("cacheStorageKey")
		public @Nullable String cacheStorageKey;

		/**
		 * Private, so instances are only built by the service above.
		 */
		private MergeRequestParentInfoTransport(CommitDescriptor mergeBase, @Nullable MergeBaseInfo fullMergeParentInfo,
				@Nullable String cacheStorageKey) {
			this.mergeBase = mergeBase;
			this.fullMergeParentInfo = fullMergeParentInfo;
			this.cacheStorageKey = cacheStorageKey;
		}
	}

}
