/*
 * Adapts GitHub pull requests to the generic merge request provider. The superclass receives a
 * cross-repository handler and a build job handler; that handler turns the check runs and commit
 * statuses of a head commit into build jobs, filtered by the include/exclude patterns and the
 * context identifier. Pull requests for the repository named at construction are read through the
 * egit PullRequestService, either all open ones or a single one by number. Each pull request is
 * wrapped in an inner adapter that exposes its identifier, state, branches, head commit, URL and
 * timestamps. Each build job is wrapped in a record adapter that folds both kinds of GitHub status
 * into completed, in progress or unknown. Any IOException from the service is rethrown as
 * ServiceCallException.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.EMergeRequestBuildStatus;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.github.data.GitHubBuildJob;
import com.melnevo.index.repository.git.github.services.ExtendedGitHubClient;

import java.io.IOException;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.service.PullRequestService;

/**
 * Abstraction to handle GitHub pull requests.
 */
public class GitHubMergeRequestProvider
		extends MergeRequestProvider<PullRequest, GitHubBuildJob> {

	/**
	 * These are GitHub's state strings for pull requests. OPEN_STATE is also the state filter
	 * passed when listing, so getPlatformMergeRequests returns only open pull requests.
	 */
	private static final String OPEN_STATE = "open";
	private static final String CLOSED_STATE = "closed";

	private final String repositoryName;
	private final PullRequestService pullRequestService;

	public GitHubMergeRequestProvider(String repositoryName, ExtendedGitHubClient client,
			IncludeExcludeRegexSupport buildIncludeExcludePatterns, String contextIdentifier) {
		super(new GitHubCrossRepositoryMergeRequestHandler(),
				new GitHubMergeRequestBuildJobHandler(client, buildIncludeExcludePatterns, repositoryName,
						contextIdentifier));
		this.repositoryName = repositoryName;
		this.pullRequestService = new PullRequestService(client);
	}

	@Override
	protected List<PullRequest> getPlatformMergeRequests() throws ServiceCallException {
		try {
			return pullRequestService.getPullRequests(RepositoryId.createFromId(repositoryName), OPEN_STATE);
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	@Override
	public @Nullable PullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		try {
			// The egit call takes the pull request number as an int, so the long id is cast before
			// the lookup.
			return pullRequestService.getPullRequest(RepositoryId.createFromId(repositoryName), (int) id);
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	@Override
	protected MergeRequestProvider.IMergeRequestAdapter createMergeRequestAdapter(PullRequest pullRequest) {
		return new GitHubMergeRequestAdapter(pullRequest);
	}

	@Override
	protected MergeRequestProvider.IMergeRequestBuildJobAdapter createMergeRequestBuildJobAdapter(
			GitHubBuildJob gitHubBuildJob) {
		return new GitHubMergeRequestBuildJobAdapter(gitHubBuildJob);
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(@NonNull PullRequest pullRequest) {
		return GitHubCrossRepositoryMergeRequestHandler.isCrossRepoMergeRequest(pullRequest);
	}

	@Override
	public String getRepositoryName() {
		return repositoryName;
	}

	private class GitHubMergeRequestAdapter
			implements MergeRequestProvider.IMergeRequestAdapter {

		private final PullRequest pullRequest;

		private GitHubMergeRequestAdapter(PullRequest pullRequest) {
			this.pullRequest = pullRequest;
		}

		@Override
		public MergeRequestIdentifier getIdentifier() {
			// The inner class reads the enclosing provider's repositoryName, so every identifier
			// pairs that repository with the pull request number.
			return new MergeRequestIdentifier(repositoryName, pullRequest.getNumber());
		}

		@Override
		public EMergeRequestStatus getStatus() {
			String pullRequestState = pullRequest.getState();
			// A state of "closed" alone does not mean merged. A closed pull request with isMerged
			// false falls through to OTHER, and so does any state string other than the two
			// constants.
			if (OPEN_STATE.equals(pullRequestState)) {
				return EMergeRequestStatus.OPEN;
			} else if (CLOSED_STATE.equals(pullRequestState) && pullRequest.isMerged()) {
				return EMergeRequestStatus.MERGED;
			} else {
				return EMergeRequestStatus.OTHER;
			}
		}

		@Override
		public String getTitle() {
			return pullRequest.getTitle();
		}

		@Override
		public String getSourceBranch() {
			// The head ref is the name of the source branch, and the head sha on the next adapter
			// method is that branch's current commit.
			return pullRequest.getHead().getRef();
		}

		@Override
		public String getCommit() {
			return pullRequest.getHead().getSha();
		}

		@Override
		public String getTargetBranch() {
			return pullRequest.getBase().getRef();
		}

		@Override
		public String getUrl() {
			return pullRequest.getHtmlUrl();
		}

		@Override
		public Long getCreatedAt() {
			// getCreatedAt returns a Date; getTime converts it to milliseconds since the epoch,
			// the unit the adapter interface returns as a Long.
			return pullRequest.getCreatedAt().getTime();
		}

		@Override
		public Long getUpdatedAt() {
			return pullRequest.getUpdatedAt().getTime();
		}
	}

	private record GitHubMergeRequestBuildJobAdapter(
			GitHubBuildJob gitHubBuildJob) implements MergeRequestProvider.IMergeRequestBuildJobAdapter {

		/**
		 * {@inheritDoc}
		 * <p>
		 * Check runs have a statuses <code>completed</code>, <code>in_progress</code> and <code>queued</code>.
		 * <p>
		 * Commit status have a status <code>success</code>, <code>failure</code>, <code>error</code> and
		 * <code>pending</code>.
		 */
		@Override
		public EMergeRequestBuildStatus getStatus() {
			// Only whether a job has finished is kept, not its outcome. For example, a commit
			// status of "failure" maps to COMPLETED, and an unlisted value such as
			// "action_required" maps to UNKNOWN. A null status makes this string switch throw
			// NullPointerException instead of reaching default.
			return switch (gitHubBuildJob.status()) {
				case "completed", "success", "failure", "error" -> EMergeRequestBuildStatus.COMPLETED;
				case "in_progress", "queued", "pending" -> EMergeRequestBuildStatus.IN_PROGRESS;
				default -> EMergeRequestBuildStatus.UNKNOWN;
			};
		}

		@Override
		public @NonNull String getName() {
			return gitHubBuildJob.name();
		}
	}
}
