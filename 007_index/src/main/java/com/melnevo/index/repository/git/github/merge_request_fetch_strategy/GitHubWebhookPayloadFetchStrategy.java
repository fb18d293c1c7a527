/*
 * Answers pull request, check run and commit status lookups from the webhook payload index instead
 * of the GitHub API. Each method forwards to the index held by the shared configuration, keying
 * pull requests by repository name plus number and checks or statuses by head commit SHA. The
 * factory picks this strategy when the configuration allows reading from the index.
 */
package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Implements the strategy to fetch data from the GitHub webhook payload index.
 */
public class GitHubWebhookPayloadFetchStrategy implements IGitHubMergeRequestDataFetchStrategy {

	/**
	 * Only its webhook payload index is consulted here.
	 */
	private final GitHubDataFetchConfiguration dataFetchConfiguration;

	public GitHubWebhookPayloadFetchStrategy(GitHubDataFetchConfiguration dataFetchConfiguration) {
		this.dataFetchConfiguration = dataFetchConfiguration;
	}

	@Override
	public @Nullable GitHubPullRequest getPlatformMergeRequest(PlatformRepositoryIdentifier repositoryIdentifier,
															  long id) throws StorageException {
		// The long id goes into the identifier unchanged, and the result is declared nullable, so
		// callers must handle a null pull request.
		return dataFetchConfiguration.webhookPayloadIndex()
				.getPullRequest(new MergeRequestIdentifier(repositoryIdentifier.asRepositoryName(), id));
	}

	@Override
	public Set<CheckRun> getCheckRuns(PlatformRepositoryIdentifier repositoryIdentifier,
									  String mergeRequestSourceHead) throws StorageException {
		// Returned as a Set, narrowing the interface's Collection, and looked up by head SHA
		// alone.
		return dataFetchConfiguration.webhookPayloadIndex().getCheckRuns(mergeRequestSourceHead);
	}

	@Override
	public Set<GitHubCommitStatus> getCommitStatuses(PlatformRepositoryIdentifier repositoryIdentifier,
													 String mergeRequestSourceHead) throws StorageException {
		return dataFetchConfiguration.webhookPayloadIndex().getCommitStatuses(mergeRequestSourceHead);
	}

	@Override
	public List<GitHubPullRequest> getAllOpenPlatformMergeRequests(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		throw new UnsupportedOperationException("Not supported yet.");
	}


}
