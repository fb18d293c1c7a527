/*
 * Wraps an IScmManagerApi proxy built with Retrofit, so callers can reach SCM-Manager repositories
 * and pull requests through owner/repo identifiers. The constructor makes the base URL end in a
 * slash, picks bearer or basic authentication, attaches the optional interaction logger and adds
 * an interceptor. That interceptor appends a setup hint to the HTTP reason phrase of 403, 404 and
 * 500 responses. The API methods split the PlatformRepositoryIdentifier into owner and repo,
 * delegate one call, and unwrap the list, URI or content where the API returns a wrapper. The same
 * base URL is used to build pull-request web links locally.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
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
import okhttp3.Response;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Client to perform API calls to ScmManager API.
 * All business methods of this client can throw a {@link ServiceCallException} in case of unsuccessful HTTP calls.
 * For more information see {@link Retrofit}.
 */
public class ScmManagerClient {

	/**
	 * Ends with a slash, so getPullRequestUrl can append relative segments such as "repo/"
	 * directly and the 404 check can test for a trailing "scm/".
	 */
	private final String baseUrl;
	private final IScmManagerApi scmManager;

	/**
	 * Takes the base URL and both credentials from the account, so an account without a username
	 * is sent a bearer token.
	 */
	public ScmManagerClient(@NonNull ExternalAccount externalAccount, @Nullable Logger interactionLogger) {
		this(externalAccount.uri, externalAccount.username, externalAccount.password, interactionLogger);
	}

	public ScmManagerClient(String baseUrl, @Nullable String username, String accessTokenOrPassword,
			@Nullable Logger interactionLogger) {
		// Normalized once, and the result is used by both the Retrofit builder and the error
		// interceptor, so they see the same URL.
		this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
		this.scmManager = configureAuthenticationMode(Retrofit.builder(this.baseUrl), username, accessTokenOrPassword)
				.withInteractionLogger(interactionLogger)
				.withInterceptors(createErrorMessageInterceptor(this.baseUrl))
				.create(IScmManagerApi.class);
	}

	/** Configures the authentication of the client, mode of authentication depending on parameter values. */
	private static Retrofit.Builder configureAuthenticationMode(Retrofit.Builder builder, @Nullable String username,
																String accessTokenOrPassword) {
		// When no username is given, the secret is sent as a bearer token. Otherwise the username
		// and secret go out as HTTP basic authentication encoded in ISO-8859-1.
		if (StringUtils.isEmpty(username)) {
			return builder.withBearerAuthentication(accessTokenOrPassword);
		}
		return builder.withBasicAuthentication(username, accessTokenOrPassword,
				StandardCharsets.ISO_8859_1);
	}

	private static Interceptor createErrorMessageInterceptor(String baseUrl) {
		// The status code and body are never changed. The response is only rebuilt with a longer
		// message when a hint applies, and is returned as it came otherwise.
		return chain -> {
			Response response = chain.proceed(chain.request());
			Optional<String> userFriendlyErrorMessage = createUserFriendlyErrorMessage(response, baseUrl);
			// For example a 403 with message "Forbidden" becomes "Forbidden. Please make sure that
			// the Melnevo user ...".
			return userFriendlyErrorMessage
					.map(newMessage -> response.newBuilder().message(response.message() + ". " + newMessage).build())
					.orElse(response);
		};
	}

	private static Optional<String> createUserFriendlyErrorMessage(Response response, String baseUrl) {
		// The order of checks matters. A 404 on a melnevo/ path is reported as a missing plugin
		// before the more general base-URL hint for 404s is considered.
		if (response.code() == 403) {
			// A 403 gets the permission hint whatever the request path is.
			return Optional.of(
					"Please make sure that the Melnevo user in the SCM-Manager has the permission role MELNEVO.");
		} else if ((response.code() == 404 && response.request().url().encodedPath().contains("/" +
				"melnevo/")) || response.code() == 500) {
			// A 500 on any path, or a 404 whose encoded path contains "/melnevo/", gets the plugin
			// hint, so such a 404 never reaches the base-URL check below.
			return Optional.of("Please make sure that the Melnevo plugin is installed in the SCM-Manager.");
		} else if (response.code() == 404 && !baseUrl.endsWith("scm/")) {
			return Optional.of("Please make sure that the base URL in the SCM-Manager account " +
					"settings is provided" +
					" including the path context (e.g. '/scm' in the default installation).");
		}
		// Any other status, including success, gets no hint and passes through unchanged.
		return Optional.empty();
	}

	/** Returns the HTTP clone URL of the given repository. */
	public Optional<URI> getRepositoryHttpCloneUri(PlatformRepositoryIdentifier repositoryIdentifier)
			throws ServiceCallException {
		// The optional is empty when the repository data carries no clone link, and the caller
		// decides how to fail.
		return scmManager
				.getRepository(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo())
				.getCloneUri();
	}

	/** Retrieves pull-request from the given repository. */
	public ScmManagerPullRequests.PullRequest getPullRequest(PlatformRepositoryIdentifier repositoryIdentifier,
															 long pullRequestId) throws ServiceCallException {
		return scmManager.getPullRequest(
				repositoryIdentifier.getOwner(),
				repositoryIdentifier.getRepo(),
				pullRequestId);
	}

	/** Updates a pull-request from the given repository. */
	@TestOnly
	public void updatePullRequest(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
								  ScmManagerPullRequests.PullRequest pullRequest) throws ServiceCallException {
		scmManager.updatePullRequest(
				repositoryIdentifier.getOwner(),
				repositoryIdentifier.getRepo(),
				pullRequestId,
				pullRequest);
	}

	/** Returns the web URL of the given pull-request. */
	public String getPullRequestUrl(long pullRequestId, String repositoryName) {
		return this.baseUrl + "repo/" + repositoryName + "/pull-request/" + pullRequestId;
	}

	/** Puts CiStatus to the ScmManager with the given repository Identifier. */
	public void putCiStatus(PlatformRepositoryIdentifier repositoryIdentifier,
							ScmManagerCiStatus.CiStatus status, long pullRequestId) throws ServiceCallException {
		// The status type and name are passed as separate arguments and are also present inside
		// the status body.
		scmManager.putCiStatus(repositoryIdentifier.getOwner(),
				repositoryIdentifier.getRepo(),
				pullRequestId,
				status.getType(),
				status.getName(),
				status);
	}

	/** Puts Melnevo instance url user setting to ScmManager */
	public void putMelnevoInstanceUrl(PlatformRepositoryIdentifier repositoryIdentifier, String melnevoUrl) throws ServiceCallException {
		// The URL string is wrapped in a ScmMelnevoPluginUrl, which becomes the request body.
		scmManager.putMelnevoInstanceUrl(repositoryIdentifier.getOwner(),
				repositoryIdentifier.getRepo(),
				new ScmMelnevoPluginUrl(melnevoUrl));
	}
	
	/** Puts Findings Badge to ScmManager */
	public void updateFindingsBadge(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
									String badgeAsMarkdown) throws ServiceCallException {
		// Stores the markdown as one pull request's badge. getFindingsBadeAsMarkdown reads the
		// same content back.
		scmManager.putFindingsBadge(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId,
				new ScmFindingsBadge(badgeAsMarkdown));
	}

	/** Retrieves findings badge from the ScmManager */
	public String getFindingsBadeAsMarkdown(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId)
			throws ServiceCallException {
		return scmManager
				.getFindingsBadge(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId)
				.getContent();
	}

	/**
	 * Returns only the pull-request list taken out of the API's wrapper object.
	 */
	public List<ScmManagerPullRequests.PullRequest> getOpenPullRequests(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		return scmManager
				.getOpenPullRequests(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo())
				.getPullRequests();
	}

	/**
	 * The diff is requested by source and target branch names, not by pull-request id.
	 */
	public ScmManagerDiff.Diff getPullRequestDiff(PlatformRepositoryIdentifier repositoryIdentifier,
												  String sourceBranch, String targetBranch) throws ServiceCallException {
		return scmManager.getPullRequestDiff(
				repositoryIdentifier.getOwner(),
				repositoryIdentifier.getRepo(),
				sourceBranch,
				targetBranch);
	}

	public List<ScmManagerPullRequestComments.PullRequestComment> getPullRequestComments(
			PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId) throws ServiceCallException {
		// Unwraps the comment list from the API response for one pull request.
		return scmManager.getPullRequestComments(
						repositoryIdentifier.getOwner(),
						repositoryIdentifier.getRepo(),
						pullRequestId)
				.getComments();
	}

	public void postPullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
									   ScmManagerPullRequestComments.PullRequestComment comment) throws ServiceCallException {
		scmManager.postPullRequestComment(
				repositoryIdentifier.getOwner(),
				repositoryIdentifier.getRepo(),
				pullRequestId,
				comment);
	}

	public void deletePullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
										 String commentId) throws ServiceCallException {
		// The comment is addressed by its string id within the given pull request.
		scmManager.deletePullRequestComment(
				repositoryIdentifier.getOwner(),
				repositoryIdentifier.getRepo(),
				pullRequestId,
				commentId);
	}
}
