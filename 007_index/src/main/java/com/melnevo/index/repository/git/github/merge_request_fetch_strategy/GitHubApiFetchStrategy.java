package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NonNull;

/**
 * Implements the strategy to fetch and parse GitHub merge request data from the GitHub api.
 */
public class GitHubApiFetchStrategy implements IGitHubMergeRequestDataFetchStrategy {

	private final GitHubDataFetchConfiguration dataFetchConfiguration;
	private static final Logger LOGGER = LogManager.getLogger();

	public GitHubApiFetchStrategy(GitHubDataFetchConfiguration dataFetchConfiguration) {
		this.dataFetchConfiguration = dataFetchConfiguration;
	}

	@Override
	public @NonNull GitHubPullRequest getPlatformMergeRequest(PlatformRepositoryIdentifier repositoryIdentifier,
															 long id) throws ServiceCallException {
		// The id is narrowed to int for the client call, so an id above Integer.MAX_VALUE wraps
		// around and requests a different pull request.
		GitHubPullRequest pullRequest = dataFetchConfiguration.client().getPullRequest(repositoryIdentifier, (int) id);
		if (!dataFetchConfiguration.shouldWriteIntoPayloadIndex()) {
			return pullRequest;
		}

		// A storage failure is only logged, so the caller still gets the fetched pull request and
		// the API result wins over the index.
		try {
			dataFetchConfiguration.webhookPayloadIndex()
					.addPullRequestFromPayload(
							new MergeRequestIdentifier(repositoryIdentifier.asRepositoryName(), pullRequest.number()),
							pullRequest);
		} catch (StorageException e) {
			LOGGER.atWarn().withThrowable(e)
					.log("Failed to store pull request '{}' in the webhook payload index.", pullRequest.number());
		}
		return pullRequest;
	}

	@Override
	public List<CheckRun> getCheckRuns(PlatformRepositoryIdentifier repositoryIdentifier,
									   String mergeRequestSourceHead) throws ServiceCallException {
		// The same commit SHA is both the fetch argument and the index key, so the index holds
		// check runs per commit, not per pull request.
		return fetchAndWriteInPayloadIndexIfNeeded(
				() -> dataFetchConfiguration.client().getCheckRuns(repositoryIdentifier, mergeRequestSourceHead),
				(checkRuns) -> dataFetchConfiguration.webhookPayloadIndex()
						.addCheckRunsFromPayload(mergeRequestSourceHead, checkRuns),
				"Failed to store check runs for commit: '{}' in the webhook payload index.",
				mergeRequestSourceHead);
	}


	@Override
	public List<GitHubCommitStatus> getCommitStatuses(PlatformRepositoryIdentifier repositoryIdentifier,
													  String mergeRequestSourceHead) throws ServiceCallException {
		return fetchAndWriteInPayloadIndexIfNeeded(
				() -> dataFetchConfiguration.client().getCommitStatuses(repositoryIdentifier, mergeRequestSourceHead),
				(commitStatuses) -> dataFetchConfiguration.webhookPayloadIndex()
						.addCommitStatusesFromPayload(mergeRequestSourceHead, commitStatuses),
				"Failed to store GitHub commit statuses for commit '{}' in the webhook payload index.",
				mergeRequestSourceHead);
	}

	@Override
	public List<GitHubPullRequest> getAllOpenPlatformMergeRequests(PlatformRepositoryIdentifier repositoryIdentifier)
			throws ServiceCallException {
		List<GitHubPullRequest> openPullRequests =
				dataFetchConfiguration.client().getOpenPullRequests(repositoryIdentifier);
		// An empty result is never written, so the index keeps whatever it held before for this
		// repository.
		if (dataFetchConfiguration.shouldWriteIntoPayloadIndex() && !openPullRequests.isEmpty()) {
			try {
				dataFetchConfiguration.webhookPayloadIndex()
						.addPullRequestsFromPayload(repositoryIdentifier.asRepositoryName(), openPullRequests);
			} catch (StorageException e) {
				// Joins the numbers into one line, e.g. pull requests 3 and 7 log as "3,7".
				LOGGER.atWarn().withThrowable(e).log("Failed to store pull requests '{}' in the webhook payload index.",
						String.join(",",
								CollectionUtils.map(openPullRequests, (pr) -> String.valueOf(pr.number()))));
			}
			return openPullRequests;
		}

		return openPullRequests;
	}

	/**
	 * Fetches data from the GitHub API using the provided fetch function, and if needed, writes the fetched data into
	 * the payload index using the provided index write function.
	 *
	 * @param dataFetcher        the method to fetch data from the GitHub API
	 * @param indexWriter        the method to write the fetched data into the payload index
	 * @param logMessageFormat   the format of the log message to log if writing to the payload index fails
	 * @param headCommitSha      the SHA of the head commit of the merge request
	 * @param <T>                the type of the data fetched from the API e.g. check runs, commit statuses, etc.
	 */
	private <T> List<T> fetchAndWriteInPayloadIndexIfNeeded(
			SupplierWithException<List<T>, ServiceCallException> dataFetcher,
			ConsumerWithException<List<T>, StorageException> indexWriter, String logMessageFormat, String headCommitSha)
			throws ServiceCallException {
		// A ServiceCallException from the fetch propagates and nothing is written to the index.
		List<T> fetchedItems = dataFetcher.get();
		// Writes only with write access and a non-empty list; otherwise the fetched list is
		// returned untouched.
		if (dataFetchConfiguration.shouldWriteIntoPayloadIndex() && !fetchedItems.isEmpty()) {
			try {
				indexWriter.accept(fetchedItems);
			} catch (StorageException e) {
				// The format must hold exactly one placeholder, which is filled with the head
				// commit SHA.
				LOGGER.atWarn().withThrowable(e).log(logMessageFormat, headCommitSha);
			}
			return fetchedItems;
		}

		return fetchedItems;
	}
}
