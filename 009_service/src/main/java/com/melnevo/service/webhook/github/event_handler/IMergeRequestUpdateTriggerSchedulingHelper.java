package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Helper interface to extract the scheduling mechanism of
 * {@link com.melnevo.index.triggers.git.MergeRequestUpdateTrigger} updates from webhook handlers into a separate
 * unit.
 */
public interface IMergeRequestUpdateTriggerSchedulingHelper {

	/**
	 * Schedules merge request update triggers for all MRs that have the passed commit in a {@link CheckRun} or
	 * {@link GitHubCommitStatus}.
	 */
	void scheduleMergeRequestUpdateTriggersForCommit(String cloneUrl, String repositoryName, String commitSha)
			throws StorageException;

	/**
	 * Schedules merge request update triggers for the passed {@link GitHubPullRequest}. If the repository name and
	 * pull request number are pointing to a cross repository pull request, it will also update the merge triggers for
	 * all commits contained in the pull request.
	 */
	void scheduleMergeRequestUpdateTriggersForPullRequest(String cloneUrl, String repositoryName,
														  long pullRequestNumber) throws StorageException;

	/**
	 * Adds the {@link GitHubPullRequest} to the index of payloads the {@link
	 * com.melnevo.index.triggers.git.MergeRequestUpdateTrigger} uses to determine open merge requests.
	 */
	void addPullRequestToWebhookPayloadIndex(String cloneUrl, String repositoryName, long pullRequestNumber,
											 GitHubPullRequest pullRequest) throws StorageException;

	/**
	 * Adds the {@link CheckRun} to the index of payloads the {@link
	 * com.melnevo.index.triggers.git.MergeRequestUpdateTrigger} uses to determine open merge requests.
	 *
	 * @param commitSha     the SHA of the branch head
	 * @param cloneUrl      the clone url of the repository belonging to the check run
	 * @param repositoryName the name of the repository, e.g. example-org/example-repo
	 */
	void addCheckRunToWebhookPayloadIndex(String cloneUrl, String repositoryName, String commitSha,
										  CheckRun checkRun) throws StorageException;

	/**
	 * Adds the {@link GitHubCommitStatus} to the index of payloads the {@link
	 * com.melnevo.index.triggers.git.MergeRequestUpdateTrigger} uses to determine open merge requests.
	 *
	 * @param commitSha     the SHA of the branch head
	 * @param cloneUrl      the clone url of the repository belonging to the status
	 * @param repositoryName the name of the repository, e.g. example-org/example-repo
	 */
	void addCommitStatusToWebhookPayLoadIndex(String cloneUrl, String repositoryName, String commitSha,
											  GitHubCommitStatus commitStatus) throws StorageException;

	/**
	 * Schedules the change retrievers of the repository with the given clone URL.
	 */
	void scheduleChangeRetrieversForRepository(String cloneUrl, SchedulingReason schedulingReason) throws StorageException;

	/**
	 * This method stores the source repository clone URL and source branch name for a given pull request. This
	 * information is used by the {@link com.melnevo.index.triggers.git.GitHubScmTriggerStrategy} to correctly monitor
	 * merge requests from forks via the
	 * {@link com.melnevo.index.repository.git.github.GitHubOpenPullRequestSourceRepositoryIndex}.
	 */
	void handleCrossRepositorySourceBranchIndexUpdate(
			String repositoryUrl, String repositoryName,
			GitHubPullRequest pullRequest) throws StorageException;
}
