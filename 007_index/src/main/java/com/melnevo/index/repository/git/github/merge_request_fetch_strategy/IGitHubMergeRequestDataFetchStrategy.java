/*
 * Lets callers read pull request data from either the GitHub API or the webhook payload index
 * through one contract. Methods declare both exception types because the API strategy raises
 * ServiceCallException and the index strategy StorageException.
 */
package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Methods to get additional data about a GitHub pull request from different data sources
 * such as the GitHub API or the webhook payload index.
 */
public interface IGitHubMergeRequestDataFetchStrategy {

	/**
	 * Nullable for the index-backed implementation; the API implementation narrows this to
	 * non-null and casts the id to int.
	 */
	@Nullable GitHubPullRequest getPlatformMergeRequest(PlatformRepositoryIdentifier repositoryIdentifier,
														long id) throws ServiceCallException, StorageException;

	/**
	 * Implementations return a List or a Set, so callers should not rely on order.
	 */
	Collection<CheckRun> getCheckRuns(PlatformRepositoryIdentifier repositoryIdentifier,
									  String mergeRequestSourceHead) throws ServiceCallException, StorageException;

	Collection<GitHubCommitStatus> getCommitStatuses(PlatformRepositoryIdentifier repositoryIdentifier,
													 String headCommitSha) throws ServiceCallException, StorageException;

	List<GitHubPullRequest> getAllOpenPlatformMergeRequests(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException;
}
