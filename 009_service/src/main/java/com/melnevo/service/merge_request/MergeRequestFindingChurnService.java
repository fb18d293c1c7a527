/*
 * Computes the findings delta between the source and target commits of a proposed merge. The
 * service itself only wires inputs together. Both commits are resolved, merge-base info is
 * obtained with the optional cache key, and the project id, storage system and index layer of
 * serviceInfo are bundled into a FindingsCalculationInfo. All of this is handed, together with the
 * filter settings, to MergeRequestFindingChurnCalculator, which produces the result.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.ExtendedFindingDelta;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provide the {@link ExtendedFindingDelta} between the detected findings of two commits
 */
@Path("api/projects/{project}/merge-requests/finding-churn")
public class MergeRequestFindingChurnService extends DirectedCommitDeltaServiceBase {

	/**
	 * Both source and target are required query parameters, while the cache key and every filter
	 * setting are optional.
	 */
	@GET
	@Operation(summary = "Get merge request finding churn", description =
			"Creates a findings delta (newly added or deleted findings and unchanged findings in modified code) for a given proposed merge. "
					+ "Findings in modified code will only be reported if the modification happened since the last common commit with the target branch.", tags = {
			"Merge Requests", "Findings" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ExtendedFindingDelta getMergeRequestFindingChurn(
			@Parameter(description = "The source commit descriptor.", required = true) @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit,
			@Parameter(description = "The target commit descriptor.", required = true) @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit,
			@Parameter(description = "Key of a precomputed merge-base info object.")
			@QueryParam("merge-base-cache-key") String cacheKey, @BeanParam BasicFindingsFilterSettings filterSettings) throws StorageException {
		// Resolution must precede getMergeBaseInfo, because that method works on resolved
		// descriptors.
		CommitDescriptor sourceCommit = resolve(unresolvedSourceCommit);
		CommitDescriptor targetCommit = resolve(unresolvedTargetCommit);
		// The merge-base info is passed on to the calculator, which needs it to decide what counts
		// as modified since the common commit.
		MergeBaseInfo mergeBaseInfo = getMergeBaseInfo(sourceCommit, targetCommit, cacheKey);
		// The calculator receives project id, storage and index layer as one object, all taken
		// from the same serviceInfo of this request.
		FindingsCalculationInfo calculationContext = new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(),
				serviceInfo.getProjectStorageSystem(), serviceInfo.getIndexLayer());
		// filterSettings is a @BeanParam, so its fields are bound from query parameters of the
		// same request.
		return MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit, targetCommit, filterSettings,
				calculationContext, mergeBaseInfo);
	}
}
