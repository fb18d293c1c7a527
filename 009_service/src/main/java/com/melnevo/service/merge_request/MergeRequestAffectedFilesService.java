/*
 * Returns the changed code files of a merge request that is given as a source and a target commit
 * descriptor. Both descriptors are resolved to concrete commits first. Merge-base info is then
 * obtained through the inherited getMergeBaseInfo, which also receives the optional cache key. The
 * repository log index and that merge-base info together select the commits that belong to the
 * merge request. Only those commits are passed on to compute per-file churn with origin info from
 * the project storage.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.AffectedFilesUtils;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/merge-requests/affected-files")
public class MergeRequestAffectedFilesService extends DirectedCommitDeltaServiceBase {

	@GET
	@Operation(summary = "Get affected files for merge request", description = "Provides the list of changed files for a given merge request.", tags = {
			"Merge Requests" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TokenElementChurnWithOriginInfo> getMergeRequestAffectedFiles(
			@Parameter(description = "The source commit descriptor.", required = true) @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit,
			@Parameter(description = "The target commit descriptor.", required = true) @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit,
			@Parameter(description = "Key of a precomputed merge-base info object.") @QueryParam("merge-base-cache-key") String cacheKey)
			throws StorageException {
		// Resolution has to come before getMergeBaseInfo, which takes resolved CommitDescriptors
		// rather than the raw query values.
		CommitDescriptor sourceCommit = resolve(unresolvedSourceCommit);
		CommitDescriptor targetCommit = resolve(unresolvedTargetCommit);
		// The log index is opened here but is used only to determine the relevant commits below.
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		MergeBaseInfo mergeBaseInfo = getMergeBaseInfo(sourceCommit, targetCommit, cacheKey);
		// From this point on, the result depends only on this commit list and no longer on the
		// source and target descriptors directly.
		List<CommitDescriptor> relevantCommits = MergeRequestUtils
				.determineRelevantCommitsInMergeRequest(repositoryLogIndex, mergeBaseInfo);

		// The churn is read from the project storage system of the current request, so the answer
		// reflects whatever that storage holds for these commits.
		return AffectedFilesUtils.getAffectedCodeFiles(getProjectStorageSystem(), relevantCommits);
	}
}
