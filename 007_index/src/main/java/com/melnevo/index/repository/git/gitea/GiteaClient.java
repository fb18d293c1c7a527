/*
 * Wraps a Retrofit-generated IGiteaApi proxy and turns each repository identifier into the owner
 * and repo values its endpoints take. Most listing methods fetch pages of PAGE_LIMIT entries and
 * let HttpPaginationUtils merge them. The create, update and delete methods each issue a single
 * call. The authentication mode is chosen once in the constructor and shared by every call through
 * the single proxy.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.HttpPaginationUtils;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.gitea.data.GiteaChangedFile;
import com.melnevo.index.repository.git.gitea.data.GiteaCommitStatus;
import com.melnevo.index.repository.git.gitea.data.GiteaCommitStatusCreate;
import com.melnevo.index.repository.git.gitea.data.GiteaIssueComment;
import com.melnevo.index.repository.git.gitea.data.GiteaIssueCommentCreate;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequest;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestPatch;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestReview;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestReviewComment;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestReviewCreate;
import com.melnevo.index.repository.git.gitea.data.GiteaRepository;
import com.melnevo.index.repository.git.gitea.data.GiteaWebhook;
import com.melnevo.index.repository.git.gitea.data.GiteaWebhookConfig;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A client for the Gitea REST API.
 */
public class GiteaClient {

	/** The page size. */
	@VisibleForTesting
	public static final int PAGE_LIMIT = 10000;

	private final IGiteaApi gitea;

	/**
	 * Builds the proxy once. The interaction logger is added to the builder before create, so it
	 * applies to the proxy that all methods use.
	 */
	public GiteaClient(String baseUrl, @Nullable String username, String password, Logger interactionLogger) {
		this.gitea = configureAuthenticationMode(
				Retrofit.builder(baseUrl),
				username, password
		).withInteractionLogger(interactionLogger).create(IGiteaApi.class);
	}

	/**
	 * When StringUtils.isEmpty reports the username as empty, the password is sent as a bearer
	 * token. Any other username selects basic NTLM with that username and the password. For
	 * example, username "ci-bot" with password "pw" uses NTLM, while a missing username with "pw"
	 * sends "pw" as the bearer token.
	 */
	private static Retrofit.Builder configureAuthenticationMode(Retrofit.Builder builder, @Nullable String username,
			String passwordOrToken) {
		if (StringUtils.isEmpty(username)) {
			return builder.withBearerAuthentication(passwordOrToken);
		} else {
			return builder.withBasicNTLMAuthentication(username, passwordOrToken);
		}
	}

	public GiteaRepository getRepository(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		return gitea.getRepository(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo());
	}

	/**
	 * Requests the first page with PAGE_LIMIT entries and gives the helper the method for
	 * follow-up pages, so the returned list can combine several responses.
	 */
	public List<GiteaPullRequest> getOpenPullRequests(PlatformRepositoryIdentifier repositoryIdentifier)
			throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitea.getOpenPullRequests(
						repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
						PAGE_LIMIT
				),
				gitea::getOpenPullRequestsFromNextPage
		);
	}

	public GiteaPullRequest getPullRequest(PlatformRepositoryIdentifier repositoryIdentifier, long number)
			throws ServiceCallException {
		return gitea.getPullRequest(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), number);
	}

	public void updatePullRequest(PlatformRepositoryIdentifier repositoryIdentifier, long number,
			GiteaPullRequestPatch pullRequest) throws ServiceCallException {
		gitea.updatePullRequest(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), number,
				pullRequest);
	}

	/**
	 * Uses the same pagination pattern as getOpenPullRequests, here for the repository's webhooks.
	 */
	public List<GiteaWebhook> getRepositoryWebhooks(PlatformRepositoryIdentifier repositoryIdentifier)
			throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitea.getWebhooks(
						repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
						PAGE_LIMIT
				),
				gitea::getWebhooksFromNextPage
		);
	}

	/**
	 * Creates a webhook with the given URL and event names. The other arguments are the constants
	 * true, "gitea" and "*", and the config adds "json" next to the URL, so callers cannot change
	 * them.
	 */
	public void createRepositoryWebhook(PlatformRepositoryIdentifier repositoryIdentifier, String webhookUrl,
			String[] events) throws ServiceCallException {
		gitea.postWebhook(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				new GiteaWebhook(true, events, "gitea", "*", new GiteaWebhookConfig(webhookUrl, "json")));
	}

	public List<GiteaPullRequestReview> getPullRequestReviews(PlatformRepositoryIdentifier repositoryIdentifier,
			long number) throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitea.getPullRequestReviews(repositoryIdentifier.getOwner(),
						repositoryIdentifier.getRepo(), number, PAGE_LIMIT),
				gitea::getPullRequestReviewsFromNextPage
		);
	}

	/**
	 * Unlike the other list methods, this makes a single request with no page limit and no
	 * follow-up pages. List.of wraps the returned array in an unmodifiable list.
	 */
	public List<GiteaPullRequestReviewComment> getPullRequestReviewComments(
			PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestNumber, int reviewId)
			throws ServiceCallException {
		return List.of(gitea.getPullRequestReviewComments(repositoryIdentifier.getOwner(),
				repositoryIdentifier.getRepo(), pullRequestNumber, reviewId));
	}

	public void createPullRequestReview(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestNumber,
			GiteaPullRequestReviewCreate review) throws ServiceCallException {
		gitea.postPullRequestReview(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				pullRequestNumber, review);
	}

	public void deletePullRequestReview(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestNumber,
			Integer reviewId) throws ServiceCallException {
		gitea.deletePullRequestReview(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				pullRequestNumber, reviewId);
	}

	/**
	 * Collects the changed files of a pull request page by page, like the other list methods.
	 */
	public List<GiteaChangedFile> getPullRequestChangedFiles(PlatformRepositoryIdentifier repositoryIdentifier,
			long number) throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitea.getPullRequestChangedFiles(repositoryIdentifier.getOwner(),
						repositoryIdentifier.getRepo(), number, PAGE_LIMIT),
				gitea::getPullRequestChangedFilesFromNextPage
		);
	}

	/**
	 * Posts one status to the commit. Nothing is returned, so a caller that needs the stored
	 * status must read it back with getCommitStatuses.
	 */
	public void postCommitStatus(PlatformRepositoryIdentifier repositoryIdentifier,
			String commitSha,
			GiteaCommitStatusCreate commitStatus) throws ServiceCallException {
		gitea.postCommitStatus(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				commitSha, commitStatus);
	}

	/**
	 * Collects the statuses of one commit, identified by its SHA, across all pages.
	 */
	public List<GiteaCommitStatus> getCommitStatuses(PlatformRepositoryIdentifier repositoryIdentifier,
			String commitSha) throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitea.getCommitStatuses(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
						commitSha, PAGE_LIMIT),
				gitea::getCommitStatusesFromNextPage
		);
	}

	/**
	 * Collects the comments of the issue with this index across pages of PAGE_LIMIT entries each.
	 */
	public List<GiteaIssueComment> getIssueComments(PlatformRepositoryIdentifier repositoryIdentifier, long issueIndex)
			throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitea.getIssueComments(repositoryIdentifier.getOwner(),
						repositoryIdentifier.getRepo(), issueIndex, PAGE_LIMIT),
				gitea::getIssueCommentsFromNextPage
		);
	}

	/**
	 * Takes the issue index as a boxed Integer, while getIssueComments takes a long, so a caller
	 * holding a long index must convert it.
	 */
	public void postIssueComment(PlatformRepositoryIdentifier repositoryIdentifier, Integer issueIndex,
			GiteaIssueCommentCreate issueComment) throws ServiceCallException {
		gitea.postIssueComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				issueIndex, issueComment);
	}

	public void deleteIssueComment(PlatformRepositoryIdentifier repositoryIdentifier, Integer issueIndex,
			Integer issueCommentId) throws ServiceCallException {
		gitea.deleteIssueComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				issueIndex, issueCommentId);
	}

}
