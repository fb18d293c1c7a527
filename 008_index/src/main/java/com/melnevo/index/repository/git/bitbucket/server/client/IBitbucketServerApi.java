/*
 * Declares a Retrofit interface that maps Bitbucket Server REST calls for repositories, pull
 * requests and their comments, webhooks, commit build statuses and code insight reports onto Java
 * methods. String constants build relative URL templates whose {placeholders} are filled from
 * @Path arguments. List endpoints take limit and start query values so callers can page through
 * results. Writes send JSON bodies, and most of them also add the token-check header. Apart from
 * the two Call-returning methods, every method declares ServiceCallException, so failures reach
 * callers through the client's call adapter rather than as raw Retrofit responses.
 */
package com.melnevo.index.repository.git.bitbucket.server.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;
import com.melnevo.index.repository.git.bitbucket.server.model.BitbucketVersionInformation;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatuses;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightAnnotations;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightReport;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightReports;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequestDescription;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequests;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitBucketServerPullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff.BitbucketServerPullRequestDiffs;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerCodeStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerInlinePullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestActivities;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComments;
import com.melnevo.index.repository.git.bitbucket.server.model.web_hooks.BitbucketServerWebHook;
import com.melnevo.index.repository.git.bitbucket.server.model.web_hooks.BitbucketServerWebHooks;

import org.jspecify.annotations.Nullable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Interface for the Bitbucket Server API.
 */
@SuppressWarnings("LineLength")
public interface IBitbucketServerApi extends IRetrofitApi {

	/**
	 * Paths have no leading slash, so Retrofit resolves them relative to the client's base URL and
	 * keeps any context path in that base URL.
	 */
	String REST_API_BASE_PATH = "rest/api/1.0";
	/**
	 * Server information is read from the application-properties resource; both version methods
	 * below use this one path.
	 */
	String SERVER_VERSION_API_ENDPOINT = REST_API_BASE_PATH + "/application-properties";
	/**
	 * Code insights and build status live under their own REST roots, separate from the core 1.0
	 * API.
	 */
	String INSIGHTS_API_BASE_PATH = "rest/insights/1.0";
	/**
	 * The legacy status endpoint below is built on this root and is addressed by commit hash
	 * alone, with no project or repository in the path.
	 */
	String BUILD_STATUS_API_BASE_PATH = "rest/build-status/1.0";

	/** Legacy endpoint for setting commit statuses. */
	String LEGACY_COMMIT_STATUS_ENDPOINT = BUILD_STATUS_API_BASE_PATH + "/commits/{commit}";

	String PROJECT_KEY_PARAMETER_NAME = "projectKey";
	String REPO_SLUG_PARAMETER_NAME = "repoSlug";
	String PULL_REQUEST_ID_PARAMETER_NAME = "pullRequestId";
	/**
	 * Shared paging query names: limit is the page size and start is the offset of the first item,
	 * so limit 25 with start 25 asks for the second page.
	 */
	String PAGE_LIMIT_PARAMETER_NAME = "limit";
	String PAGE_START_PARAMETER_NAME = "start";
	String COMMIT_PARAMETER_NAME = "commit";

	/**
	 * Fixed report key, so there is one Melnevo report per commit and PUT on it replaces the
	 * previous one instead of adding another. Changing it orphans reports already written under
	 * the old key.
	 */
	String INSIGHT_KEY = "melnevo-report";

	/**
	 * Example: projectKey "ABC" and repoSlug "my-repo" expand to
	 * rest/api/1.0/projects/ABC/repos/my-repo.
	 */
	String REPOSITORY_API_ENDPOINT =
			REST_API_BASE_PATH + "/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME + "}";
	/**
	 * Same project and repository shape as the core endpoint, but under the insights root.
	 */
	String INSIGHTS_API_ENDPOINT =
			INSIGHTS_API_BASE_PATH + "/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME + "}";
	/**
	 * Example: project ABC, repo my-repo and pull request 42 give
	 * rest/api/1.0/projects/ABC/repos/my-repo/pull-requests/42.
	 */
	String PULL_REQUEST_API_ENDPOINT =
			REST_API_BASE_PATH + "/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME + "}/pull-requests/{" + PULL_REQUEST_ID_PARAMETER_NAME + "}";

	/**
	 * Bitbucket Server expects this header on state-changing REST calls so that its XSRF check is
	 * skipped for non-browser clients.
	 */
	String TOKEN_CHECK_HEADER = "X-Atlassian-Token: no-check";

	/**
	 * Declares ServiceCallException, so errors go through the client's call adapter, unlike the
	 * Call variant below on the same path.
	 */
	@GET(SERVER_VERSION_API_ENDPOINT)
	BitbucketVersionInformation getServerVersion() throws ServiceCallException;

	/**
	 * Does the same as {@link #getServerVersion()} but returns a Retrofit {@link Call} object that can be used to execute
	 * the request without throwing our custom exceptions that the other functions would possibly throw.
	 */
	@GET(SERVER_VERSION_API_ENDPOINT)
	Call<BitbucketVersionInformation> getApplicationProperties();

	/**
	 * Reuses the shared installation-repository model type instead of a server-specific one.
	 */
	@GET(REPOSITORY_API_ENDPOINT)
	BitbucketInstallationRepositories.InstallationRepository getRepository(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug) throws ServiceCallException;

	/**
	 * Returns a Retrofit {@link Call} object for fetching a single pull request, which can be used to execute the
	 * request without throwing our custom exceptions.
	 */
	@GET(PULL_REQUEST_API_ENDPOINT)
	Call<BitbucketServerPullRequest> getPullRequest(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId);

	/**
	 * Sends a PUT to the pull request resource itself; the body type carries the description
	 * change.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@PUT(PULL_REQUEST_API_ENDPOINT)
	Void putPullRequestDescription(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Body BitbucketServerPullRequestDescription pullRequestDescription) throws ServiceCallException;

	/**
	 * A null start is left out of the query by Retrofit, which yields the first page; direction
	 * and at are passed through unchanged.
	 */
	@GET(REPOSITORY_API_ENDPOINT + "/pull-requests")
	BitbucketServerPullRequests getOpenPullRequests(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
			@Query(PAGE_LIMIT_PARAMETER_NAME) int limit,
			@Query(PAGE_START_PARAMETER_NAME) @Nullable Long start,
			@Query("direction") String direction,
			@Query("at") String at) throws ServiceCallException;

	/**
	 * Paged like the other list calls; the diff below, by contrast, is fetched in a single
	 * request.
	 */
	@GET(PULL_REQUEST_API_ENDPOINT + "/changes")
	BitBucketServerPullRequestChanges getPullRequestChanges(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Query(PAGE_LIMIT_PARAMETER_NAME) int limit,
			@Query(PAGE_START_PARAMETER_NAME) @Nullable Long start) throws ServiceCallException;

	/**
	 * No paging parameters, so the whole diff of the pull request comes back in one response.
	 */
	@GET(PULL_REQUEST_API_ENDPOINT + "/diff")
	BitbucketServerPullRequestDiffs getPullRequestDiff(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId) throws ServiceCallException;

	/**
	 * The path query narrows the comments to those on one file; results are paged by limit and
	 * start.
	 */
	@GET(PULL_REQUEST_API_ENDPOINT + "/comments")
	BitbucketServerPullRequestComments getPullRequestCommentsForPath(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Query(PAGE_LIMIT_PARAMETER_NAME) int limit,
			@Query(PAGE_START_PARAMETER_NAME) @Nullable Long start,
			@Query("path") String path) throws ServiceCallException;

	/**
	 * Same endpoint as the next method; only the body type differs, and that decides whether the
	 * comment is anchored to code.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST(PULL_REQUEST_API_ENDPOINT + "/comments")
	Void postInlinePullRequestComment(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Body BitbucketServerInlinePullRequestComment pullRequestComment) throws ServiceCallException;

	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST(PULL_REQUEST_API_ENDPOINT + "/comments")
	Void postPullRequestComment(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Body BitbucketServerPullRequestComment pullRequestComment) throws ServiceCallException;

	/**
	 * Updates the comment identified by commentId; unlike the posting methods, no headers are
	 * declared here.
	 */
	@PUT(PULL_REQUEST_API_ENDPOINT + "/comments/{commentId}")
	Void putPullRequestComment(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Path("commentId") long commentId,
			@Body BitbucketServerPullRequestComment pullRequestComment) throws ServiceCallException;

	/**
	 * The version is sent so the server can check it against the comment's current version; pass
	 * the version from the latest read of the comment.
	 */
	@DELETE(PULL_REQUEST_API_ENDPOINT + "/comments/{commentId}")
	Void deletePullRequestComment(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Path("commentId") long commentId,
			@Query("version") long version) throws ServiceCallException;

	/**
	 * Sets one participant's review status on the pull request; userSlug selects the participant.
	 */
	@PUT(PULL_REQUEST_API_ENDPOINT + "/participants/{userSlug}")
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	Void putPullRequestReviewStatus(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
									@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
									@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
									@Path("userSlug") String userSlug,
									@Body BitbucketServerCodeStatus codeStatus) throws ServiceCallException;

	/**
	 * Creates a webhook on the repository from the given definition.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST(REPOSITORY_API_ENDPOINT + "/webhooks")
	Void postWebHook(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
					 @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
					 @Body BitbucketServerWebHook webHookDefinition) throws ServiceCallException;

	/**
	 * Replaces the webhook with this id; the id is an int here, while comment and pull request ids
	 * elsewhere are long.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@PUT(REPOSITORY_API_ENDPOINT + "/webhooks/{webhookId}")
	Void putWebHook(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
					@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
					@Path("webhookId") int webhookId,
					@Body BitbucketServerWebHook webHookDefinition) throws ServiceCallException;

	/**
	 * Paged listing of the repository's webhooks, with the same limit and start rules as the other
	 * list calls.
	 */
	@GET(REPOSITORY_API_ENDPOINT + "/webhooks")
	BitbucketServerWebHooks getWebhooks(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
										@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
										@Query(PAGE_LIMIT_PARAMETER_NAME) int limit,
										@Query(PAGE_START_PARAMETER_NAME) @Nullable Long start) throws ServiceCallException;

	/**
	 * Repository-scoped build status: project, repo and commit all appear in the path.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST(REPOSITORY_API_ENDPOINT + "/commits/{commit}/builds")
	Void postCommitStatus(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
						  @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
						  @Path(COMMIT_PARAMETER_NAME) String commit,
						  @Body CommitStatus commitStatus) throws ServiceCallException;

	/**
	 * Posts the same CommitStatus body to the commit-only legacy path, for servers or setups that
	 * use that endpoint.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST(LEGACY_COMMIT_STATUS_ENDPOINT)
	Void postLegacyCommitStatus(@Path(COMMIT_PARAMETER_NAME) String commit,
								@Body CommitStatus commitStatus) throws ServiceCallException;

	/**
	 * Reads statuses from the legacy commit-only path, paged by limit and start.
	 */
	@GET(LEGACY_COMMIT_STATUS_ENDPOINT)
	CommitStatuses getCommitBuildStatuses(@Path(COMMIT_PARAMETER_NAME) String commit,
										  @Query(PAGE_LIMIT_PARAMETER_NAME) int limit,
										  @Query(PAGE_START_PARAMETER_NAME) @Nullable Long start) throws ServiceCallException;

	/**
	 * Annotations attach to the Melnevo report of the commit, so that report has to exist first.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST(INSIGHTS_API_ENDPOINT + "/commits/{commit}/reports/" + INSIGHT_KEY + "/annotations")
	Void postCodeInsightAnnotation(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
								   @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
								   @Path(COMMIT_PARAMETER_NAME) String commit,
								   @Body BitbucketServerCodeInsightAnnotations codeInsightAnnotations) throws ServiceCallException;

	/**
	 * Lists every report on the commit whatever its key, paged; the fixed-key methods below touch
	 * only the Melnevo report.
	 */
	@GET(INSIGHTS_API_ENDPOINT + "/commits/{commit}/reports")
	BitbucketServerCodeInsightReports getCodeInsightReports(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
			@Path(COMMIT_PARAMETER_NAME) String commit,
			@Query(PAGE_LIMIT_PARAMETER_NAME) int limit,
			@Query(PAGE_START_PARAMETER_NAME) @Nullable Long start) throws ServiceCallException;

	/**
	 * Nullable because the commit may have no report under the Melnevo key.
	 */
	@Nullable
	@GET(INSIGHTS_API_ENDPOINT + "/commits/{commit}/reports/" + INSIGHT_KEY)
	BitbucketServerCodeInsightReport getMelnevoCodeInsightReport(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
			@Path(COMMIT_PARAMETER_NAME) String commit) throws ServiceCallException;

	/**
	 * Marked nullable like the report lookup above, so callers must handle a null result, for
	 * example when the commit has no Melnevo report to hold annotations.
	 */
	@Nullable
	@GET(INSIGHTS_API_ENDPOINT + "/commits/{commit}/reports/" + INSIGHT_KEY + "/annotations")
	BitbucketServerCodeInsightAnnotations getMelnevoCodeInsightReportAnnotations(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
			@Path(COMMIT_PARAMETER_NAME) String commit) throws ServiceCallException;

	/**
	 * Because the key is fixed in the path, calling this again for the same commit overwrites the
	 * earlier report instead of adding a new one.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@PUT(INSIGHTS_API_ENDPOINT + "/commits/{commit}/reports/" + INSIGHT_KEY)
	Void putCodeInsightReport(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
							  @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
							  @Path(COMMIT_PARAMETER_NAME) String commit,
							  @Body BitbucketServerCodeInsightReport codeInsightReport) throws ServiceCallException;

	/**
	 * Removes only the report under the fixed key; reports under other keys on the commit are left
	 * in place.
	 */
	@DELETE(INSIGHTS_API_ENDPOINT + "/commits/{commit}/reports/" + INSIGHT_KEY)
	Void deleteCodeInsightReport(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
								 @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
								 @Path(COMMIT_PARAMETER_NAME) String commit) throws ServiceCallException;

	/**
	 * Paged activity stream of the pull request, with the same limit and start rules as the other
	 * list calls.
	 */
	@GET(PULL_REQUEST_API_ENDPOINT + "/activities")
	BitbucketServerPullRequestActivities getPullRequestActivities(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Query(PAGE_LIMIT_PARAMETER_NAME) int limit,
			@Query(PAGE_START_PARAMETER_NAME) @Nullable Long start) throws ServiceCallException;

}
