/*
 * Lists the tests impacted by a merge request, given as source and target commit descriptors. The
 * target is used only to locate the branch point through the merge-base info. The branch point
 * then becomes the baseline, and impacted tests are computed from it up to the source commit. If
 * no branch point exists, the request fails with 400. Otherwise the baseline, the source
 * descriptor, partition info, the default prioritization strategy and the test filters are packed
 * into a TiaRequestOptions. ImpactedTestsService evaluates those options against this request's
 * serviceInfo.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.testimpact.ETestPrioritizationStrategy;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.index.testimpact.TiaTestFilterQueryParams;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.testimpact.ImpactedTestsService;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides a list of {@link PrioritizableTest}s impacted on a merge request.
 */
@Path("api/projects/{project}/merge-requests/impacted-tests")
public class MergeRequestImpactedTestsService extends DirectedCommitDeltaServiceBase {

	/**
	 * The logger is used only for trace entry and exit of the single endpoint.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(summary = "Get merge request impacted tests", description = "Retrieves the merge request impacted tests.", tags = {
			"Merge Requests", "Test Intelligence" }, responses = @ApiResponse(responseCode = "400", description = "Could not find a common ancestor commit for source commit and target commit. Maybe the analyzed history is too short?"))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@SuppressWarnings("squid:S3776")
	public List<PrioritizableTest> getMergeRequestImpactedTests(
			@Parameter(description = "ID of the project which analyzes the merge request.") @PathParam("project") PublicProjectId projectId,

			@Parameter(description = "Source commit descriptor.", required = true) @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit,

			@Parameter(description = "Target commit descriptor.", required = true) @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit,

			@Parameter(description = "Key of a precomputed merge-base info object.") @QueryParam("merge-base-cache-key") String cacheKey,

			@BeanParam TiaPartitionsQueryParams partitionInfo,
			@BeanParam TiaTestFilterQueryParams testFilterQueryParams) throws StorageException, InterruptedException {
		// The arguments are wrapped in Suppliers, so they are evaluated only when trace logging is
		// enabled.
		LOGGER.traceEntry("Getting repository churn for merge request from '{}' to '{}' on project '{}'.",
				new Supplier<?>[] { () -> unresolvedSourceCommit, () -> unresolvedTargetCommit, () -> projectId });

		CommitDescriptor sourceCommit = resolve(unresolvedSourceCommit);
		CommitDescriptor targetCommit = resolve(unresolvedTargetCommit);
		// The optional cache key goes along with both resolved commits.
		MergeBaseInfo mergeBaseInfo = getMergeBaseInfo(sourceCommit, targetCommit, cacheKey);

		// The branch point is the last commit shared by both branches and serves as the start of
		// the range of changes that is checked for impacted tests.
		Optional<CommitDescriptor> baseline = mergeBaseInfo.getBranchPoint();
		if (baseline.isEmpty()) {
			// This exception is what the 400 response documented on the operation refers to.
			throw new BadRequestException("Did not find branching point for " + sourceCommit + " and " + targetCommit + "!");
		}

		// The baseline is converted back to an unresolved descriptor, while the source is passed
		// as the raw request value and not as the resolved commit. traceExit logs the list and
		// returns it unchanged.
		return LOGGER.traceExit(ImpactedTestsService.getImpactedTestsFor(
				new TiaRequestOptions(baseline.get().toUnresolvedCommitDescriptor(), unresolvedSourceCommit, partitionInfo, ETestPrioritizationStrategy.getDefault(), false, testFilterQueryParams, null, null),
				serviceInfo));
	}
}
