/*
 * A read-only REST endpoint that lists the partitions holding testwise coverage in a project, at a
 * point in history chosen by the request. It first derives the history option from the "t"
 * parameter. When an issue is given, that option may be replaced by the head of a branch. The
 * coverage index is then opened at the resulting option and its partitions are returned as they
 * are.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.FirstLastCommit;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Service to get partitions for which testwise coverage is available.
 */
@Path("api/projects/{project}/test-coverage/testwise/partitions")
public class TestwiseCoveragePartitionsService extends ApiBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get testwise coverage partitions", description = "Returns a list of partitions that " +
			"have testwise coverage in the given project.", tags = "Test Coverage")
	public List<String> getTestwiseCoveragePartitions(
			@Parameter(description = "ID of the issue to determine the time for which the data should be provided. " +
					"If this is set, and the timestamp parameter is also defined, the HEAD of the given branch " +
					"will be used. If the timestamp parameter is not defined, the HEAD of the issue's last commit " +
					"will be used. This complies with the behavior of auto-selecting the branch of an issue.",
					schema = @Schema(type = "string"))
			@QueryParam("issue-id") MelnevoIssueId issueId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time " +
					"(in milliseconds since 1970) for which the data should be provided. This can optionally be " +
					"prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit
	) throws StorageException {
		// This is the result when no issue is given; the "t" parameter alone then decides where
		// the index is read.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		if (issueId != null) {
			// When "t" names a branch, that branch's head is read and any timestamp in "t" is
			// dropped, as the issue-id parameter description states.
			if (commit != null && commit.getBranchName() != null) {
				historyAccessOption = HistoryAccessOption.readHead(commit.getBranchName());
			} else {
				// Without a branch in "t", the branch of the issue's last commit is used. If the
				// issue has no commits, or that commit has no branch name, the option derived from
				// "t" is kept.
				Optional<FirstLastCommit> firstAndLastCommit =
						IssueUtils.determineFirstAndLastCommitForIssue(issueId,
								serviceInfo.getProjectStorageSystem());
				if (firstAndLastCommit.isPresent() && firstAndLastCommit.get().lastCommit.getBranchName() != null) {
					historyAccessOption =
							HistoryAccessOption.readHead(firstAndLastCommit.get().lastCommit.getBranchName());
				}
			}
		}

		// The index is opened at the resolved history option, so the partitions returned are the
		// ones present at that point.
		CoverageUnitToMethodsMapIndex coverageIndex =
				openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption);
		return coverageIndex.getPartitions();
	}
}
