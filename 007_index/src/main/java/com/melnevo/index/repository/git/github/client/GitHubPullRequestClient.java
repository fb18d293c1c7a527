package com.melnevo.index.repository.git.github.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubClientBase;
import com.melnevo.core.rest.client.HttpPaginationUtils;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.CheckRuns;
import com.melnevo.index.repository.git.github.data.CombinedCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubChangedFile;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.data.GitHubPullRequestComment;
import com.melnevo.index.repository.git.github.data.MetaInfo;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * Github client to pull request endpoints.
 */
public class GitHubPullRequestClient extends GitHubClientBase<IGitHubPullRequestApi> {

	private final Logger logger = LogManager.getLogger();

	/**
	 * Only the API server of the application description is used here; the token and optional
	 * interaction logger are passed through to the base client, which creates the Retrofit proxy
	 * for IGitHubPullRequestApi.
	 */
	public GitHubPullRequestClient(GitHubApplicationDescription applicationDescription, String accessToken,
								   @Nullable Logger interactionLogger) {
		super(applicationDescription.getApiServer(), accessToken, interactionLogger, IGitHubPullRequestApi.class);
	}

	/**
	 * Fetches comments made on the pull request
	 * 1. Pull Request comments:
	 * <pre>
	 *     GET /repos/:owner/:repo/issues/:issue_number/comments
	 * </pre>
	 */
	public List<GitHubPullRequestComment> getPullRequestComments(PlatformRepositoryIdentifier repositoryIdentifier, int pullRequestNumber) throws ServiceCallException {
		// GitHub serves pull request comments through the issues endpoint, since every pull
		// request is also an issue. Pages of 100 are requested and the Link header is followed
		// until no next page remains.
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitHubApi.getPullRequestComments(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestNumber, 100),
				gitHubApi::getPullRequestCommentsFromNextPage
		);
	}

	/**
	 * Deletes the given pull request comment
	 */
	public void deletePullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long commentId) throws ServiceCallException {
		gitHubApi.deletePullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), commentId);
	}

	/**
	 * Creates a new PR Comment.
	 */
	public void createPullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, int pullRequestNumber, GitHubPullRequestComment comment) throws ServiceCallException {
		gitHubApi.createPullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestNumber, comment);
	}

	/**
	 * Fetches all open pull requests and their data, this includes the name and
	 * branches involved ("head" and "base").
	 */
	public List<GitHubPullRequest> getOpenPullRequests(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		// The open-state filter is fixed in the endpoint, so closed and merged pull requests are
		// never returned here.
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitHubApi.getOpenPullRequests(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), 100),
				gitHubApi::getOpenPullRequestsFromNextPage
		);
	}

	/**
	 * Fetches a single pull request by number; a failing call surfaces as a ServiceCallException
	 * rather than an empty result.
	 */
	public GitHubPullRequest getPullRequest(PlatformRepositoryIdentifier repositoryIdentifier, int pullRequestNumber) throws ServiceCallException {
		return gitHubApi.getPullRequest(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestNumber);
	}

	/**
	 * Fetches a list of all files involved in the given pull request.
	 */
	public List<GitHubChangedFile> getPullRequestFiles(PlatformRepositoryIdentifier repositoryIdentifier, int pullRequestNumber) throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitHubApi.getPullRequestFiles(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestNumber, 100),
				gitHubApi::getPullRequestFilesFromNextPage
		);
	}

	/**
	 * Create a new Check Run.
	 *
	 * @return the ID of the created check run.
	 */
	public long createCheckRun(PlatformRepositoryIdentifier repositoryIdentifier, CheckRun checkRun) throws ServiceCallException {
		// Only the ID from the created check run is returned; callers need it to update or fetch
		// the run later.
		return gitHubApi.createCheckRun(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), checkRun).id();
	}

	/**
	 * Get a check run based on its ID.
	 */
	public Optional<CheckRun> getCheckRunById(PlatformRepositoryIdentifier repositoryIdentifier, long checkRunId) {
		// A failed lookup is logged as a warning and turned into an empty result instead of an
		// exception, because a check run can vanish when its commit is force-pushed away.
		try {
			return Optional.of(gitHubApi.getCheckRunById(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), checkRunId));
		} catch (ServiceCallException e) {
			logger.atWarn().withThrowable(e).log("Failed to fetch check run for id '{}'. This might happen when a user force pushed on a branch.", checkRunId);
			return Optional.empty();
		}
	}

	/**
	 * Update an existing Check Run.
	 */
	public void updateCheckRun(PlatformRepositoryIdentifier repositoryIdentifier, long checkRunId, CheckRun checkRun) throws ServiceCallException {
		gitHubApi.updateCheckRun(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), checkRunId, checkRun);
	}

	/**
	 * Tries to close the given, open check run as skipped. Returns true if successfully closed or already closed, false
	 * otherwise.
	 */
	public boolean closeCheckRun(CheckRun checkRun, PlatformRepositoryIdentifier repositoryIdentifier, String reason, String explanation) {
		// A completed run counts as closed, so no update is sent and true is returned.
		if (checkRun.status() == CheckRun.Status.COMPLETED) {
			return true;
		}

		try {
			logger.info("Setting check run '{}' at revision '{}' to 'skipped'.", checkRun.id(), checkRun.headSha());
			// The copy keeps all other fields of the given run and only replaces the skipped summary,
			// output text and conclusion.
			updateCheckRun(repositoryIdentifier, checkRun.id(),
					CheckRun.builder(checkRun)
							.withSkippedOutputSummary(reason)
							.withOutputText(explanation)
							.withConclusion(CheckRun.Conclusion.SKIPPED)
							.build()
			);
			return true;
		} catch (ServiceCallException e) {
			// Failures are logged and reported as false so the caller can go on with other runs.
			logger.atError().withThrowable(e).log("Failed to close outdated check run '{}'.", checkRun.id());
			return false;
		}
	}

	/**
	 * Get check runs for specific reference.
	 */
	public List<CheckRun> getCheckRuns(PlatformRepositoryIdentifier repositoryIdentifier, String sha) throws ServiceCallException {
		// Each page is a CheckRuns wrapper, so the extractor pulls the list out of every page
		// before the pages are joined.
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitHubApi.getCheckRunsForCommit(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), sha, 100),
				gitHubApi::getCheckRunsForCommitFromNextPage,
				CheckRuns::getCheckRuns
		);
	}

	/**
	 * Get check runs with the given status for specific reference.
	 */
	public List<CheckRun> getCheckRuns(PlatformRepositoryIdentifier repositoryIdentifier, String sha, String status) throws ServiceCallException {
		// The status is sent as a query parameter, and the endpoint adds filter=all, so check runs
		// of every kind with that status are returned.
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitHubApi.getCheckRunsForCommit(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), sha, status, 100),
				gitHubApi::getCheckRunsForCommitFromNextPage,
				CheckRuns::getCheckRuns
		);
	}

	/**
	 * Retrieves all commit statuses of the given commit. As there might be many commit statuses, all pages of the
	 * combined status are fetched.
	 */
	public List<GitHubCommitStatus> getCommitStatuses(PlatformRepositoryIdentifier repositoryIdentifier, String sha) throws ServiceCallException {
		// The combined status wraps its statuses in an object, so the extractor collects them from
		// every page.
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitHubApi.getCombinedCommitStatus(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), sha, 100),
				gitHubApi::getCombinedCommitStatusFromNextPage,
				CombinedCommitStatus::getCommitStatuses
		);
	}

	/**
	 * Checks whether the given user is a collaborator of the repository.
	 */
	public boolean isUserCollaborator(PlatformRepositoryIdentifier repositoryIdentifier, String username) throws ServiceCallException {
		// The collaborator call returns no body; success alone means the user is a collaborator.
		try {
			gitHubApi.checkUserIsCollaborator(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), username);
			return true;
		} catch (ServiceCallException e) {
			/* based on the GitHub API, a returned '404' means that the user is not a collaborator and a '204' means that
			the user is a collaborator:
			"If the user is a collaborator, 204 No Content is returned. If the user is not a collaborator, 404 Not Found is returned."
			*/
			if (e.getStatusCode() == 404) {
				// Only 404 means "not a collaborator"; any other error status is rethrown so it is
				// not taken as a negative answer.
				return false;
			}
			throw e;
		}
	}

	/**
	 * Reads the meta endpoint of the configured API server.
	 */
	public MetaInfo getMetaInfoForEnterpriseInstance() throws ServiceCallException {
		return gitHubApi.getMetaInfoForEnterpriseInstance();
	}
}
