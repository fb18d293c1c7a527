/*
 * Schedules a background job that pushes current issue information, either for the one issue named
 * by the optional issue-id parameter or for every issue in the project's issue index. Both paths
 * end in updateIssues. It keeps only the issues that have a first and last commit in the
 * commit-to-issue mapping index and joins their IDs with commas. It then hands the scheduler a
 * JobDescriptor naming JiraIssueUpdatePostAnalysisTrigger. The returned text says whether anything
 * was scheduled.
 */
package com.melnevo.service.issues.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.jira.voting.JiraIssueUpdatePostAnalysisTrigger;
import com.melnevo.index.repository.FirstLastCommit;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Forces a badge update for a single issue or all issues of the project (for debugging purposes only).
 */
@Path("api/projects/{project}/issues/debug/issue-badge-update")
public class DebugForceIssueBadgeUpdateService extends ApiBase {

	/** Requests the {@link JiraIssueUpdatePostAnalysisTrigger} via the scheduler service. */
	@POST
	@Operation(summary = "Update issue badge",
			description = "This service allows force pushing of the latest information available for issues into Jira. If an 'issue-id' is provided, then the specified issue will be updated. Otherwise, all issues in the project will be updated."
					+ "This should only be used for debugging.",
			tags = { "Issues",
					"Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String forceJiraIssueUpdate(@QueryParam("issue-id") @Parameter(description = "The format is the connector ID of the originating issue tracker/requirements management tool "
			+ "(as specified in the connector settings in the project configuration), followed by the separator '|', "
			+ "followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. "
			+ "For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". "
			+ "The expected ID is then \"issues1|TS-123\". "
			+ "Leave empty to update all issues in the project.", schema = @Schema(type = "string")) MelnevoIssueId issueId)
			throws StorageException {
		// Only the issue index is opened here; updateIssues opens the commit mapping index itself.
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		// Without an issue-id every indexed issue is considered, so the fallback message speaks of
		// the whole project.
		if (issueId == null) {
			return updateIssues(issueIndex.getAllIssues(), "No relevant issues were found in the project to update.");
		} else {
			MelnevoIssue issue = issueIndex.getIssue(issueId);
			// An unknown ID fails with a 404 before reaching updateIssues, so the single-issue
			// message passed below only covers issues without mapped commits.
			if (issue == null) {
				throw new NotFoundException("The issue with ID '" + issueId + "' could not be found!");
			}
			return updateIssues(Collections.singletonList(issue),
					"Did not schedule update for issue '" + issueId + "', because it does not have any commits mapped to it.");
		}
	}

	/**
	 * Returns notScheduledMessage when none of the given issues has mapped commits; otherwise
	 * schedules exactly one job covering all qualifying issues and returns a confirmation listing
	 * their IDs.
	 */
	private String updateIssues(List<MelnevoIssue> allIssues, String notScheduledMessage) throws StorageException {
		RepositoryCommitIssueMappingIndex issueCommitMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class,
				null);
		List<MelnevoIssueId> issueIdsToUpdate = new ArrayList<>();
		for (MelnevoIssue issue : allIssues) {
			MelnevoIssueId issueId = issue.getId();
			// Only whether a first/last commit pair exists matters here; the commits themselves
			// are not used.
			Optional<FirstLastCommit> firstAndLastCommitForIssue = issueCommitMappingIndex.getFirstAndLastCommitForIssue(
					issueId);
			if (firstAndLastCommitForIssue.isPresent()) {
				issueIdsToUpdate.add(issueId);
			}
		}
		// An empty input list also ends here, so a job with an empty ID string is never scheduled.
		if (issueIdsToUpdate.isEmpty()) {
			return notScheduledMessage;
		}

		// Example: if 'issues1|TS-1' and 'issues1|TS-2' qualify, this gives
		// 'issues1|TS-1,issues1|TS-2', which is used as the job argument, in its description and
		// in the reply.
		String issueIds = StringUtils.concat(issueIdsToUpdate, ",");
		// The description records the requesting user's username next to the issue IDs.
		JobDescriptor jiraIssueUpdateJob = new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
				JiraIssueUpdatePostAnalysisTrigger.class, null, issueIds,
				"Forced update of issue(s): " + issueIds + " by user " + getUser().getUsername());
		// The job goes to the service's index layer; the reply only confirms that it was
		// scheduled, not that it ran or succeeded.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(serviceInfo.getIndexLayer(), jiraIssueUpdateJob);
		return "Forced update of issue(s): " + issueIds + " scheduled.";
	}
}
