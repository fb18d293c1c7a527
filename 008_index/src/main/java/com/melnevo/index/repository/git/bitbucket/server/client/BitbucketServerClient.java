package com.melnevo.index.repository.git.bitbucket.server.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatuses;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightAnnotation;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightAnnotations;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightReport;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightReports;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequestDescription;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequests;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerReviewer;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitBucketServerPullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff.BitbucketServerPullRequestDiffs;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerCodeStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerInlinePullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestActivities;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestActivity;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComments;
import com.melnevo.index.repository.git.bitbucket.server.model.web_hooks.BitbucketServerWebHook;
import com.melnevo.index.repository.git.bitbucket.server.model.web_hooks.BitbucketServerWebHooks;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import okhttp3.Headers;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Wrapper around Retrofit (based on OkHttp) providing an interface to interact with the Bitbucket Server REST API
 * (Version 1.0)
 */
public class BitbucketServerClient {
	/**
	 * Page size requested on every paginated call; the server may return fewer values per page
	 * than this.
	 */
	@VisibleForTesting
	public static final int PAGE_LIMIT = 10000;

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Response header in which Bitbucket Server returns the name of the authenticated user.
	 */
	private static final String AUTHENTICATED_USER_HEADER = "X-AUSERNAME";
	private final IBitbucketServerApi bitbucketServer;
	private final @Nullable String configuredUsername;
	private @Nullable String resolvedCurrentUserSlug;

	/**
	 * Instantiates and configures the retrofit client
	 *
	 * @param baseUrl           base URL of the Bitbucket REST API.
	 * @param username          the Bitbucket user name. If empty, {@code password} is treated as a personal access token and put into the
	 *                          'Authorization' header as bearer token
	 * @param password          the Bitbucket password or personal access token (PAT)
	 * @param interactionLogger the {@link Logger} to which the Retrofit server interaction details will be logged.
	 */
	public BitbucketServerClient(String baseUrl, @Nullable String username, String password, Logger interactionLogger) {
		// An empty user name is stored as null so that getMelnevoUserSlug falls back to asking
		// the server, matching the bearer-token branch chosen in configureAuthenticationMode.
		this.configuredUsername = StringUtils.nullIfEmpty(username);
		bitbucketServer = configureAuthenticationMode(Retrofit.builder(baseUrl), username, password)
				.withInteractionLogger(interactionLogger)
				.create(IBitbucketServerApi.class);
	}

	private static Retrofit.Builder configureAuthenticationMode(Retrofit.Builder builder, @Nullable String username, String passwordOrPat) {
		// Empty or null user name selects bearer authentication with the password treated as a
		// personal access token; otherwise the pair goes to basic/NTLM authentication.
		if (StringUtils.isEmpty(username)) {
			return builder.withBearerAuthentication(passwordOrPat);
		}
		return builder.withBasicNTLMAuthentication(username, passwordOrPat);
	}

	/**
	 * Runs a Bitbucket Server API call to get basic information of a pull request.
	 *
	 * @throws ServiceCallException if the call fails or the server would return {@code null}.
	 */
	public BitbucketServerPullRequest getPullRequest(PlatformRepositoryIdentifier repositoryIdentifier,
													 long pullRequestId) throws ServiceCallException {
		// orElseThrow turns an empty result into a NoSuchElementException, not a
		// ServiceCallException.
		return Retrofit.executeServiceCall(
				bitbucketServer.getPullRequest(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId)).orElseThrow();
	}

	/**
	 * Builds the web URL of a pull request from the URL of the corresponding REST request by removing the
	 * {@code rest/api/1.0/} path segment.
	 */
	public String getHtmlPullRequestUrl(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId) {
		// Only builds the request to read its URL; the call is never executed, so no network
		// traffic happens here. The owner is upper-cased here but not in the other calls.
		return bitbucketServer.getPullRequest(repositoryIdentifier.getOwner().toUpperCase(), repositoryIdentifier.getRepo(), pullRequestId).request().url().toString()
				.replace(StringUtils.ensureEndsWith("rest/api/1.0", "/"), "");
	}

	/**
	 * Gets the open pull requests of a repository
	 */
	public List<BitbucketServerPullRequest> getOpenPullRequests(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		return executeWithPagination((pageStart) -> bitbucketServer.getOpenPullRequests(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), PAGE_LIMIT, pageStart, null, null)).getValues();
	}

	/**
	 * Gets the open pull requests for a given source branch
	 */
	public List<BitbucketServerPullRequest> getOpenPullRequestsForSourceBranch(PlatformRepositoryIdentifier repositoryIdentifier, String sourceBranchRefId) throws ServiceCallException {
		return executeWithPagination((pageStart) -> bitbucketServer.getOpenPullRequests(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), PAGE_LIMIT, pageStart, "outgoing", sourceBranchRefId)).getValues();
	}

	/**
	 * Gets basic information about the repository
	 */
	public BitbucketInstallationRepositories.InstallationRepository getBitbucketRepository(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		return bitbucketServer.getRepository(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo());
	}

	/**
	 * Gets all webhooks associated with this repository
	 */
	public List<BitbucketServerWebHook> getRepositoryWebHooks(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		return executeWithPagination((pageStart) -> bitbucketServer.getWebhooks(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), PAGE_LIMIT, pageStart)).getValues();
	}

	/**
	 * Gets all build statuses of the given commit
	 */
	public List<CommitStatus> getCommitBuildStatuses(String commitHash) throws ServiceCallException {
		return executeWithPagination((pageStart) -> bitbucketServer.getCommitBuildStatuses(commitHash, PAGE_LIMIT, pageStart)).getValues();
	}

	/**
	 * Gets the Bitbucket server's version
	 */
	public String getServerVersion() throws ServiceCallException {
		return bitbucketServer.getServerVersion().version();
	}

	/**
	 * Posts a Webhook to the atlassian Bitbucket server
	 */
	public void createRepositoryWebHook(PlatformRepositoryIdentifier repositoryIdentifier, String webHookUrl,
										String[] webHookEvents) throws ServiceCallException {
		bitbucketServer.postWebHook(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), new BitbucketServerWebHook("Melnevo Web Hook", webHookUrl, webHookEvents, true));
	}

	/**
	 * Updates a Webhook via the Atlassian Bitbucket Server REST API
	 */
	public void updateRepositoryWebHook(PlatformRepositoryIdentifier repositoryIdentifier, int webhookId, String webHookUrl, String[] webHookEvents)
			throws ServiceCallException {
		bitbucketServer.putWebHook(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), webhookId,
				new BitbucketServerWebHook(webhookId, "Melnevo Web Hook", webHookUrl, webHookEvents, true));
	}

	/**
	 * Posts the provided {@code status} to the given {@code repositoryIdentifier} and {@code commitHash}
	 */
	public void postNewCommitStatus(PlatformRepositoryIdentifier repositoryIdentifier, CommitStatus status, String commitHash)
			throws ServiceCallException {
		bitbucketServer.postCommitStatus(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), commitHash,
				status);
	}

	/**
	 * Posts a legacy {@code commitStatus} to the given hash
	 */
	public void postNewLegacyCommitStatus(CommitStatus status, String commit) throws ServiceCallException {
		bitbucketServer.postLegacyCommitStatus(commit, status);
	}

	/**
	 * Updates the pull request's description
	 */
	public void putPullRequestDescription(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
										  int lastVersion, String newDescription, BitbucketServerReviewer[] reviewers) throws ServiceCallException {
		bitbucketServer.putPullRequestDescription(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				pullRequestId,
				new BitbucketServerPullRequestDescription(pullRequestId, lastVersion, newDescription, reviewers));
	}

	/**
	 * Returns the changed file as well as some information about the changed files (addition, removal, modification
	 * etc.)
	 */
	public BitBucketServerPullRequestChanges getPullRequestChanges(PlatformRepositoryIdentifier repositoryIdentifier,
																   long pullRequestId) throws ServiceCallException {
		LOGGER.traceEntry(null, repositoryIdentifier, pullRequestId);
		BitBucketServerPullRequestChanges bitBucketServerPullRequestChanges =
				executeWithPagination((pageStart) -> bitbucketServer.getPullRequestChanges(repositoryIdentifier.getOwner(),
						repositoryIdentifier.getRepo(), pullRequestId, PAGE_LIMIT, pageStart));
		// traceExit returns its argument, so the logged value is exactly the one returned.
		return LOGGER.traceExit(bitBucketServerPullRequestChanges);
	}

	/**
	 * Returns a unified diff for a specific pull request
	 */
	public BitbucketServerPullRequestDiffs getPullRequestDiff(
			PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId) throws ServiceCallException {
		return bitbucketServer.getPullRequestDiff(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				pullRequestId);
	}

	/**
	 * Returns a list of {@link BitbucketServerPullRequestComment}s on the given {@code path} for a pull request with
	 * the given ID in the given {@code repositoryIdentifier}.
	 */
	public List<BitbucketServerPullRequestComment> getPullRequestCommentsForPath(
			PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId, String path) throws ServiceCallException {
		return executeWithPagination((pageStart) -> bitbucketServer.getPullRequestCommentsForPath(repositoryIdentifier.getOwner(),
				repositoryIdentifier.getRepo(), pullRequestId, PAGE_LIMIT, pageStart, path)).getValues();
	}

	/**
	 * Returns a list of {@link BitbucketServerPullRequestComment}s for a pull request with the given ID in the given
	 * {@code repositoryIdentifier}, taken from the pull request's "COMMENTED" activities.
	 */
	public List<BitbucketServerPullRequestComment> getPullRequestComments(PlatformRepositoryIdentifier repositoryIdentifier,
																		  long pullRequestId) throws ServiceCallException {
		List<BitbucketServerPullRequestActivity> pullRequestActivities = getPullRequestActivities(repositoryIdentifier, pullRequestId);
		// Only "COMMENTED" activities carry the comment itself; the null check also drops any such
		// activity without one, so the mapped list never contains null.
		List<BitbucketServerPullRequestActivity> pullRequestComments = CollectionUtils.filter(pullRequestActivities, activity -> activity.action().equals("COMMENTED") && activity.comment() != null);
		return CollectionUtils.map(pullRequestComments, BitbucketServerPullRequestActivity::comment);
	}

	/**
	 * Returns a list of {@link BitbucketServerPullRequestActivity}s for a pull request with the given ID in the given
	 * {@code repositoryIdentifier}.
	 */
	private List<BitbucketServerPullRequestActivity> getPullRequestActivities(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId) throws ServiceCallException {
		return executeWithPagination((pageStart) -> bitbucketServer.getPullRequestActivities(repositoryIdentifier.getOwner(),
				repositoryIdentifier.getRepo(), pullRequestId, PAGE_LIMIT, pageStart)).getValues();
	}

	/**
	 * Deletes the comment with the given {@code commentId} from the pull request with given {@code pullRequestId} in
	 * the given {@code repositoryIdentifier}. The {@code commentVersion} is the comment's current version.
	 */
	public void deletePullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
										 long commentId, long commentVersion) throws ServiceCallException {
		bitbucketServer.deletePullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				pullRequestId, commentId, commentVersion);
	}

	/**
	 * Posts a new annotation to the pull request in the given repository. It will be added to the source head commit of the merge request.
	 */
	public void postCodeInsightAnnotation(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId, BitbucketServerCodeInsightAnnotation annotation, MergeRequest mergeRequest)
			throws ServiceCallException, UnsupportedEncodingException {
		// Annotations are attached to the source head commit of the merge request, not to the
		// merge or target commit.
		String sourceCommit = mergeRequest.sourceHead;
		LOGGER.debug("Posting annotation on commit {} for pull request {} in {}: {}", sourceCommit, pullRequestId, repositoryIdentifier, annotation);
		bitbucketServer.postCodeInsightAnnotation(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), sourceCommit, new BitbucketServerCodeInsightAnnotations(annotation));
	}

	/**
	 * Posts a new inline comment to the pull request with given {@code pullRequestId} in the given
	 * {@code repositoryIdentifier}. See {@link BitbucketServerInlinePullRequestComment} for more information.
	 */
	public void postInlinePullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
											 BitbucketServerInlinePullRequestComment comment) throws ServiceCallException, UnsupportedEncodingException {
		bitbucketServer.postInlinePullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				pullRequestId, comment);
	}

	/**
	 * Returns the code insight report posted by Melnevo for given {@code commitHash}. This method can be used to
	 * check if Melnevo has already posted the report.
	 */
	public @Nullable BitbucketServerCodeInsightReport getMelnevoReport(PlatformRepositoryIdentifier repositoryIdentifier, String commitHash)
			throws ServiceCallException {
		return bitbucketServer.getMelnevoCodeInsightReport(repositoryIdentifier.getOwner(),
				repositoryIdentifier.getRepo(),
				commitHash);
	}

	/**
	 * Returns the code insight report annotations posted by Melnevo for given {@code commitHash}, or {@code null}
	 * if there are none.
	 */
	public @Nullable BitbucketServerCodeInsightAnnotations getMelnevoReportAnnotations(PlatformRepositoryIdentifier repositoryIdentifier, String commitHash)
			throws ServiceCallException {
		return bitbucketServer.getMelnevoCodeInsightReportAnnotations(repositoryIdentifier.getOwner(),
				repositoryIdentifier.getRepo(),
				commitHash);
	}

	/**
	 * Returns whether Melnevo already posted a code insight report for the given {@code commitHash}.
	 */
	public boolean hasMelnevoReport(PlatformRepositoryIdentifier repositoryIdentifier, String commitHash) {
		try {
			// Any service failure is reported as "no report", so an unreachable server and a
			// missing report look the same to the caller.
			return getMelnevoReport(repositoryIdentifier, commitHash) != null;
		} catch (ServiceCallException e) {
			return false;
		}
	}

	/**
	 * Returns whether there is a code insights report from a reporter other than Melnevo for the given repository
	 * identifier and commit hash.
	 */
	public boolean hasForeignReport(PlatformRepositoryIdentifier repositoryIdentifier, String commitHash)
			throws ServiceCallException {
		// A report counts as foreign when its reporter is anything but exactly "Melnevo"; the
		// comparison is case sensitive. An empty report list yields false.
		return getCodeInsightReports(repositoryIdentifier, commitHash).stream().anyMatch(report -> !report.reporter().equals("Melnevo"));
	}

	private List<BitbucketServerCodeInsightReport> getCodeInsightReports(PlatformRepositoryIdentifier repositoryIdentifier, String commitHash) throws ServiceCallException {
		return executeWithPagination((pageStart) -> bitbucketServer.getCodeInsightReports(repositoryIdentifier.getOwner(),
				repositoryIdentifier.getRepo(),
				commitHash, PAGE_LIMIT, pageStart)).getValues();
	}

	/**
	 * Posts a code insight report to the given commit hash (passed as first parameter) and repository (from the merge
	 * request identifier).
	 */
	public void postCodeInsightReport(String commitHash, MergeRequestIdentifier mergeRequestIdentifier, BitbucketServerCodeInsightReport report)
			throws ServiceCallException {
		// The owner and repository come from the merge request's repository path, unlike the other
		// methods that take the identifier directly.
		PlatformRepositoryIdentifier repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryPath(mergeRequestIdentifier.repositoryPath());
		bitbucketServer.putCodeInsightReport(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), commitHash, report);
	}

	/**
	 * Deletes the previously posted Melnevo code insight report.
	 */
	public void deleteMelnevoReport(PlatformRepositoryIdentifier repositoryIdentifier, String commitHash)
			throws ServiceCallException {
		bitbucketServer.deleteCodeInsightReport(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), commitHash);
	}

	/**
	 * Posts a new comment to the pull request with given {@code pullRequestId} in the given {@code repositoryIdentifier}.
	 */
	public void postGeneralPullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
											  BitbucketServerPullRequestComment comment) throws ServiceCallException {
		bitbucketServer.postPullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				pullRequestId, comment);
	}

	/**
	 * Updates an existing general or inline comment with the given {@code commentId} of the pull request with given
	 * {@code pullRequestId} in the given {@code repositoryIdentifier}.
	 */
	public void updateInlinePullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
											   long commentId, BitbucketServerPullRequestComment updatedComment) throws ServiceCallException {
		bitbucketServer.putPullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				pullRequestId, commentId, updatedComment);
	}

	/**
	 * Updates the review status of the user with the given {@code userSlug} for the given {@code pullRequestId}.
	 */
	public void putPullRequestReview(PlatformRepositoryIdentifier repositoryName, long pullRequestId, String userSlug,
									 BitbucketServerCodeStatus codeStatus) throws ServiceCallException {
		bitbucketServer.putPullRequestReviewStatus(repositoryName.getOwner(), repositoryName.getRepo(), pullRequestId, userSlug, codeStatus);
	}

	/**
	 * Returns the configured user name, or otherwise the slug of the authenticated user as reported by the server.
	 * The latter is fetched once and then cached.
	 */
	public Optional<String> getMelnevoUserSlug() throws ServiceCallException {
		// A configured user name always wins and is returned as is, without asking the server.
		if (configuredUsername != null) {
			return Optional.of(configuredUsername);
		}

		// Only a non-null answer is cached; when the server returns no user name, the next call
		// asks again.
		if (resolvedCurrentUserSlug == null) {
			resolvedCurrentUserSlug = fetchAuthenticatedUserSlug();
		}

		return Optional.ofNullable(resolvedCurrentUserSlug);
	}

	/**
	 * Calls {@code application-properties} and reads the URL-encoded authenticated user name from the
	 * {@code X-AUSERNAME} header. Returns {@code null} when no user name is present.
	 */
	private @Nullable String fetchAuthenticatedUserSlug() throws ServiceCallException {
		// Only the response headers are used; the body of application-properties is ignored.
		Headers headers = Retrofit.executeServiceCallAndGetHeaders(bitbucketServer.getApplicationProperties()).getFirst();
		String encodedUserSlug = headers.get(AUTHENTICATED_USER_HEADER);
		// Missing and empty header values are both treated as "no authenticated user".
		if (StringUtils.isEmpty(encodedUserSlug)) {
			return null;
		}
		// The header value is URL-encoded, so it is decoded as UTF-8 before use as a slug.
		return URLDecoder.decode(encodedUserSlug, StandardCharsets.UTF_8);
	}

	/**
	 * Drains every page into a single list: the first call passes null as start so the server uses
	 * its default, each later call passes the previous page's next start. Example: pages of 3, 3
	 * and 1 values give one object holding all 7. The returned object is the last page's, so its
	 * paging fields describe that page, not the whole result; only its values are replaced.
	 */
	private static <T extends BitbucketServerPagination<S>, S> T executeWithPagination(FunctionWithException<Long, T, ServiceCallException> createCallWithStartParameter)
			throws ServiceCallException {
		T dataObject = createCallWithStartParameter.apply(null);
		List<S> result = new ArrayList<>(dataObject.getValues());
		// The loop ends only when the server reports no further page; a server that keeps
		// reporting one would keep this looping.
		while (dataObject.hasNextPage()) {
			dataObject = createCallWithStartParameter.apply(dataObject.getNextPageStart());
			result.addAll(dataObject.getValues());
		}

		// The merged list is written into the last page object rather than a new one, so callers
		// get the concrete subtype T (e.g. the changes type) with all values and whatever extra
		// fields the last page carried.
		dataObject.setValues(result);
		return dataObject;
	}
}
