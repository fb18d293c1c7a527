/*
 * Wraps the SCM-Manager REST interface in calls keyed by a platform repository identifier, whose
 * owner and repo fill the namespace and name path parameters. The constructor builds one Retrofit
 * proxy over a slash-terminated base URL. That proxy uses basic authentication and an interceptor
 * that appends hints to error reason phrases. Each public method then forwards to the proxy,
 * unwrapping a list or content field where the reply wraps one.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.scm_manager.data.ScmFindingsBadge;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerCiStatus;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerDiff;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequestComments;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests;
import com.melnevo.index.repository.git.scm_manager.data.ScmMelnevoPluginUrl;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/** Wrapper around the SCM-Manager REST API. */
public class ScmManagerClient {

	private final String baseUrl;

	private final IScmManagerApi scmManager;

	public ScmManagerClient(ExternalCredentials externalCredentials, @Nullable Logger interactionLogger) {
		this(externalCredentials.uri, externalCredentials.username, externalCredentials.password, interactionLogger);
	}

	public ScmManagerClient(String baseUrl, String username, String password, @Nullable Logger interactionLogger) {
		this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
		// Credentials are encoded as ISO-8859-1 for the basic authentication header; the logger
		// may be null, as the parameter annotation allows.
		scmManager = Retrofit.builder(this.baseUrl).withBasicAuthentication(username, password, StandardCharsets.ISO_8859_1)
				.withInteractionLogger(interactionLogger)
				.withInterceptors(createErrorMessageInterceptor(this.baseUrl))
				.create(IScmManagerApi.class);
	}

	/**
	 * Runs for every response, successful ones included. It keeps the status code and body and
	 * only rewrites the reason phrase, so a 403 with message "Forbidden" becomes "Forbidden.
	 * Please make sure ... role MELNEVO."
	 */
	private static Interceptor createErrorMessageInterceptor(String baseUrl) {
		return chain -> {
			Request request = chain.request();
			Response response = chain.proceed(request);

			Optional<String> userFriendlyErrorMessage = createUserFriendlyErrorMessage(response, baseUrl);
			return userFriendlyErrorMessage.map(newMessage -> {
						return response.newBuilder()
								.message(response.message() + ". " + newMessage)
								.build();
					})
					.orElse(response);
		};
	}

	/**
	 * Checks are ordered: 403 first, then plugin 404s together with any 500, then all other 404s.
	 * A code matched by none, such as 200 or 401, yields empty, and the response passes through
	 * unchanged.
	 */
	private static Optional<String> createUserFriendlyErrorMessage(Response response, String baseUrl) {
		// 403 => missing melnevo role
		if (response.code() == 403) {
			return Optional.of("Please make sure that the Melnevo user in the SCM-Manager has the permission role MELNEVO.");
		}

		// 404 + melnevo api => plugin not installed
		// 500 => this also happens if the plugin is not installed
		if (response.code() == 404 && response.request().url().encodedPath().contains("/melnevo/")
				|| response.code() == 500) {
			return Optional.of("Please make sure that the Melnevo plugin is installed in the SCM-Manager.");
		}

		// 404 + base URL without "scm/" => path context probably missing in the configured base URL
		if (response.code() == 404 && !baseUrl.endsWith("scm/")) {
			return Optional.of("Please make sure that the base URL in the SCM-Manager account settings is provided including the path context (e.g. '/scm' in the default installation).");
		}

		return Optional.empty();
	}

	/**
	 * Returns the Optional from the repository definition as it is; request failures arrive as
	 * ServiceCallException, not as an empty result.
	 */
	public Optional<URI> getRepositoryHttpCloneUri(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		return scmManager.getRepository(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo())
				.getCloneUri();
	}

	public ScmManagerPullRequests.PullRequest getPullRequest(
			PlatformRepositoryIdentifier repositoryIdentifier,
			long pullRequestId
	) throws ServiceCallException {
		return scmManager.getPullRequest(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId);
	}

	public String getPullRequestUrl(long pullRequestId, String gitRepositoryName) {
		return baseUrl + "repo/" + gitRepositoryName + "/pull-request/" + pullRequestId;
	}

	public void putCiStatus(
			PlatformRepositoryIdentifier repositoryIdentifier,
			ScmManagerCiStatus.CiStatus status,
			long pullRequestId
	) throws ServiceCallException {
		// The path's type and name are read from the status object itself, so the URL always
		// matches the body sent.
		scmManager.putCiStatus(
				repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId, status.getType(),
				status.getName(), status
		);
	}

	public void putMelnevoInstanceUrl(PlatformRepositoryIdentifier repositoryIdentifier, String melnevoUrl) throws ServiceCallException {
		scmManager.putMelnevoInstanceUrl(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), new ScmMelnevoPluginUrl(melnevoUrl));
	}

	public void updateFindingsBadge(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId, String badgeAsMarkdown)
			throws ServiceCallException {
		scmManager.putFindingsBadge(
				repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId,
				new ScmFindingsBadge(badgeAsMarkdown)
		);
	}

	public String getFindingsBadeAsMarkdown(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId)
			throws ServiceCallException {
		// Returns only the content of the badge stored for this pull request.
		return scmManager.getFindingsBadge(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId)
				.getContent();
	}

	public List<ScmManagerPullRequests.PullRequest> getOpenPullRequests(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		return scmManager.getOpenPullRequests(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo())
				.getPullRequests();
	}

	public ScmManagerDiff.Diff getPullRequestDiff(PlatformRepositoryIdentifier repositoryIdentifier, String sourceRevision,
	                                              String targetRevision) throws ServiceCallException {
		return scmManager.getPullRequestDiff(
				repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), sourceRevision, targetRevision
		);
	}

	public List<ScmManagerPullRequestComments.PullRequestComment> getPullRequestComments(PlatformRepositoryIdentifier repositoryIdentifier,
	                                                       long pullRequestReferenceId) throws ServiceCallException {
		return scmManager.getPullRequestComments(
				repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestReferenceId
		).getComments();
	}

	public void postPullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier,
	                                   long pullRequestReferenceId, ScmManagerPullRequestComments.PullRequestComment comment) throws ServiceCallException {
		scmManager.postPullRequestComment(
				repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestReferenceId, comment
		);
	}

	/**
	 * The string comment id goes into the single-comment path below the pull request's comments
	 * path.
	 */
	public void deletePullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier,
	                                     long pullRequestReferenceId,
	                                     String scmPullRequestCommentId) throws ServiceCallException {
		scmManager.deletePullRequestComment(
				repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestReferenceId,
				scmPullRequestCommentId
		);
	}
}
