/*
 * Serves two read-only endpoints for a merge request. Both look the merge request up in the
 * merge-request index, take the latest commit on its source and target branches, and ask the base
 * class for their merge base. The coverage endpoint passes the source head and merge base to the
 * line coverage calculator. The changed-lines endpoint instead reads the "content" token element
 * index twice, at the merge base and at the source head, and compares one file's two versions.
 * Both need VIEW permission on the project and answer 404 for an unknown merge request.
 */
package com.melnevo.service.merge_request.testcoverage;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.testcoverage.MergeRequestLineCoverageCalculator;
import com.melnevo.index.merge_request.testcoverage.TestCoverageDeltaInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provides statistics about test coverage of merge requests. */
@Path("api/projects/{project}/merge-requests/{idWithRepository}/test-coverage")
public class MergeRequestTestCoverageService extends DirectedCommitDeltaServiceBase {

	/** Gets the line coverage of the changes in code the merge request introduces. */
	@GET
	@Operation(
			summary = "Get merge request test coverage",
			description = "Calculates how much lines of the new and changed lines are covered by tests.",
			tags = { "Merge Requests", "Test Coverage" }
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestCoverageDeltaInfo getMergeRequestTestCoverage(
			@PathParam("idWithRepository") MergeRequestIdentifier identifier
	) throws StorageException {
		// Resolved first, so an unknown identifier fails with a 404 before any commit or index
		// work is done.
		MergeRequest mergeRequest = getMergeRequest(identifier);
		// Both descriptors name the current head of a branch rather than a fixed commit, so
		// repeated calls follow later pushes to either branch.
		CommitDescriptor sourceCommit = CommitDescriptor.latestOnBranch(mergeRequest.getSourceBranch());
		CommitDescriptor targetCommit = CommitDescriptor.latestOnBranch(mergeRequest.getTargetBranch());

		// The merge base of the two heads serves as the baseline that the source head is measured
		// against.
		MergeBaseInfo mergeBaseInfo = getMergeBaseInfo(sourceCommit, targetCommit, null);

		// Reads through the project storage system at the source head, with the merge base as the
		// point of comparison.
		return MergeRequestLineCoverageCalculator.getLineCoverageDelta(
				serviceInfo.getProjectStorageSystem(),
				sourceCommit,
				mergeBaseInfo,
				identifier
		);
	}

	/** Get the lines changed in the given file of the merge request. */
	@GET
	@Path(value = "changed-lines")
	@Operation(
			summary = "Get merge request changed lines",
			description = "Calculates the lines that have been changed in the merge request for the given file.",
			tags = { "Merge Requests" }
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public CompactLines getMergeRequestChangedLines(
			@PathParam("idWithRepository") MergeRequestIdentifier identifier,
			@QueryParam("origin-path") @Parameter(required = true) UniformPath originPath,
			@QueryParam("path") @Parameter(required = true) UniformPath path
	) throws StorageException {
		// Same resolution steps as the coverage endpoint, so both endpoints measure against the
		// same baseline commit.
		MergeRequest mergeRequest = getMergeRequest(identifier);
		CommitDescriptor sourceCommit = CommitDescriptor.latestOnBranch(mergeRequest.getSourceBranch());
		CommitDescriptor targetCommit = CommitDescriptor.latestOnBranch(mergeRequest.getTargetBranch());

		MergeBaseInfo mergeBaseInfo = getMergeBaseInfo(sourceCommit, targetCommit, null);

		// Reading the baseline at the merge base rather than the target head keeps commits made
		// only on the target branch from showing up as changes of the merge request.
		HistoryAccessOption baselineAccessOption = HistoryAccessOption.readCommit(mergeBaseInfo.getMergeBase());
		HistoryAccessOption sourceAccessOption = HistoryAccessOption.readCommit(sourceCommit);

		// Two separate views of the same "content" index, one per commit, because a single index
		// instance reads one point in history.
		TokenElementIndex baselineElementIndex = openProjectIndex(
				TokenElementIndex.class,
				"content",
				baselineAccessOption
		);
		TokenElementIndex headElementIndex = openProjectIndex(TokenElementIndex.class, "content", sourceAccessOption);

		// The file is looked up under originPath in the baseline and under path in the head, so a
		// moved file can be compared with its earlier location.
		TokenElementInfo baselineTokenElement = baselineElementIndex.getTokenElement(originPath);
		TokenElementInfo headTokenElement = headElementIndex.getTokenElement(path);

		// Result holds the head-version lines that are new or changed relative to the baseline
		// version.
		return MergeRequestLineCoverageCalculator.calculateNewAndChangedLines(baselineTokenElement, headTokenElement);
	}

	/**
	 * Looks up the merge request by identifier and turns an absent result into a JAX-RS
	 * NotFoundException, which the framework answers with HTTP 404.
	 */
	private MergeRequest getMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(identifier);
		if (mergeRequest.isEmpty()) {
			throw new NotFoundException("Merge request " + identifier + " not found");
		}
		return mergeRequest.get();
	}
}
