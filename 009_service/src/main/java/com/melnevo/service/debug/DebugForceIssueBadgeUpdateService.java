/*
 * Lets an administrator schedule a job that pushes current issue information into Jira, either for
 * one issue or for all issues of the project. The endpoint picks the issues to consider and passes
 * them to updateIssues. That method keeps only issues with at least one mapped commit, joins their
 * ids with commas and schedules a single external job based on JiraIssueUpdatePostAnalysisTrigger
 * that carries the list. The returned string is a status message for the caller, not the result of
 * the job.
 */
package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.jira.JiraIssueUpdatePostAnalysisTrigger;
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
 * This service should only be used for debugging.
 */
@Path("api/projects/{project}/debug/issue-badge-update")
public class DebugForceIssueBadgeUpdateService extends ApiBase {

	@POST
	@Operation(summary = "Update issue badge", description =
			"This service allows force pushing of the latest information available for issues into Jira. "
					+ "If an 'issue-id' is provided, then the specified issue will be updated. Otherwise, all issues "
					+ "in the project will be updated."
					+ "This should only be used for debugging.", tags = {
			"Issues",
			"Debugging"
	})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String forceJiraIssueUpdate(
			@QueryParam("issue-id") @Parameter(description =
					"The format is the connector ID of the originating issue tracker/requirements management tool (as "
							+ "specified in the connector settings in the project configuration), followed by the "
							+ "separator '|', followed by the ID of the issue, as it is provided by the external issue "
							+ "tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is "
							+ "imported using an issue tracker connector with the connector ID \"issues1\". The "
							+ "expected ID is then \"issues1|TS-123\". Leave empty to update all issues in the project."
							+
							"", schema = @Schema(type = "string")) MelnevoIssueId issueId)
			throws StorageException {
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		// Without an issue-id, every issue in the project is a candidate.
		if (issueId == null) {
			return updateIssues(issueIndex.getAllIssues(), "No relevant issues were found in the project to update.");
		}

		// An id that is given but unknown ends in a NotFoundException rather than the
		// not-scheduled message.
		MelnevoIssue issue = issueIndex.getIssue(issueId);
		if (issue == null) {
			throw new NotFoundException("The issue with ID '" + issueId + "' could not be found!");
		}
		// Wrapping the single issue in a list reuses the same path as the all-issues case, with a
		// message that names the issue.
		return updateIssues(Collections.singletonList(issue),
				"Did not schedule update for issue '" + issueId
						+ "', because it does not have any commits mapped to it.");
	}

	/**
	 * Filters the issues, then schedules at most one job for all of them together. For example, if
	 * three issues are passed and two have mapped commits, one job is scheduled whose argument
	 * lists those two ids separated by a comma. If none qualify, the caller's message is returned
	 * and nothing is scheduled.
	 */
	private String updateIssues(List<MelnevoIssue> allIssues, String notScheduledMessage) throws StorageException {
		RepositoryCommitIssueMappingIndex issueCommitMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);
		List<MelnevoIssueId> issueIdsToUpdate = new ArrayList<>();

		for (MelnevoIssue issue : allIssues) {
			MelnevoIssueId issueId = issue.getId();
			// Only whether a first and last commit exist matters here; the commits themselves are
			// not used.
			Optional<FirstLastCommit> firstAndLastCommitForIssue = issueCommitMappingIndex
					.getFirstAndLastCommitForIssue(
							issueId);

			if (firstAndLastCommitForIssue.isPresent()) {
				issueIdsToUpdate.add(issueId);
			}
		}
		// An empty list means no job is scheduled, which prevents a job with an empty id list.
		if (issueIdsToUpdate.isEmpty()) {
			return notScheduledMessage;
		}

		String issueIds = StringUtils.concat(issueIdsToUpdate, ",");
		// The job descriptor is tied to this project through its internal and public ids, and its
		// description records the requesting user for traceability.
		JobDescriptor jiraIssueUpdateJob = new JobDescriptor(serviceInfo.getInternalId(),
				serviceInfo.getPrimaryPublicId(), JiraIssueUpdatePostAnalysisTrigger.class, null, issueIds,
				"Forced update of issue(s): " + issueIds + " by user " + getUser().getUsername());
		// After scheduling, the method returns a fixed confirmation; nothing from the job's
		// execution reaches the response.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(serviceInfo.getIndexLayer(),
				jiraIssueUpdateJob);

		return "Forced update of issue(s): " + issueIds + " scheduled.";
	}
}
