/*
 * Declares a Retrofit client interface for a Bitbucket Server instance that covers the core REST
 * API, the build-status API and the code-insights API. String constants join a relative base
 * prefix with `{projectKey}`, `{repoSlug}` and `{pullRequestId}` placeholders, and each method's
 * `@Path` arguments fill those placeholders when a request is built. List calls page through
 * results with the `limit` and `start` query parameters. Most write calls add the token-check
 * header and a JSON content type. Every method except `getPullRequest` is declared to return its
 * body type and throw `ServiceCallException`; `getPullRequest` hands back a `Call` that the caller
 * must execute.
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

import org.checkerframework.checker.nullness.qual.Nullable;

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
 * The methods share no state and can be called in any order, because each one carries every path
 * and query value it needs as an argument.
 */
public interface IBitbucketServerApi extends IRetrofitApi {

	/**
	 * The prefix has no leading slash, so Retrofit resolves it relative to the base URL and keeps
	 * that URL's own path: with a base URL ending in `/bitbucket/`, requests go to
	 * `/bitbucket/rest/api/1.0/...`.
	 */
	String REST_API_BASE_PATH = "rest/api/1.0";
	/**
	 * `getServerVersion` reads this endpoint, which needs no project or repository placeholders.
	 */
	String SERVER_VERSION_API_ENDPOINT = REST_API_BASE_PATH + "/application-properties";

	/**
	 * Prefix for the report and annotation endpoints built from `INSIGHTS_API_ENDPOINT`.
	 */
	String INSIGHTS_API_BASE_PATH = "rest/insights/1.0";
	/**
	 * Only `LEGACY_COMMIT_STATUS_ENDPOINT` builds on this prefix; the repository-scoped commit
	 * builds call uses the core REST prefix instead.
	 */
	String BUILD_STATUS_API_BASE_PATH = "rest/build-status/1.0";

	/**
	 * The path holds only a commit id, with no project or repository, so `postLegacyCommitStatus`
	 * and `getCommitBuildStatuses` take just the commit hash plus their body or paging values.
	 */
	String LEGACY_COMMIT_STATUS_ENDPOINT = BUILD_STATUS_API_BASE_PATH + "/commits/{commit}";

	String PROJECT_KEY_PARAMETER_NAME = "projectKey";
	/**
	 * The repository slug fills the `{repoSlug}` placeholder next to the project key in every
	 * repository-scoped path.
	 */
	String REPO_SLUG_PARAMETER_NAME = "repoSlug";
	/**
	 * Bound to a `long` in every method that uses it, so the id is written into the path as a
	 * plain decimal number.
	 */
	String PULL_REQUEST_ID_PARAMETER_NAME = "pullRequestId";
	/**
	 * Page size query parameter, passed as a plain `int` by every paged list method, so it is
	 * always sent.
	 */
	String PAGE_LIMIT_PARAMETER_NAME = "limit";
	/**
	 * The start offset is a nullable `Long` in each paged method; Retrofit leaves out a query
	 * parameter whose value is null, so passing null sends no `start` at all.
	 */
	String PAGE_START_PARAMETER_NAME = "start";

	/**
	 * Written straight into the report and annotation paths, so the get, put, delete and
	 * annotation calls all address the same single report per commit. A different value would
	 * leave reports stored under the old key untouched by these calls.
	 */
	String INSIGHT_KEY = "melnevo-report";

	/**
	 * With projectKey `PRJ` and repoSlug `web`, this expands to
	 * `rest/api/1.0/projects/PRJ/repos/web`.
	 */
	String REPOSITORY_API_ENDPOINT = REST_API_BASE_PATH + "/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME + "}";
	/**
	 * Same project and repository shape as `REPOSITORY_API_ENDPOINT`, but under the insights
	 * prefix; the commit and report segments are appended per method.
	 */
	String INSIGHTS_API_ENDPOINT = INSIGHTS_API_BASE_PATH + "/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME + "}";

	/**
	 * With projectKey `PRJ`, repoSlug `web` and pullRequestId 42, this expands to
	 * `rest/api/1.0/projects/PRJ/repos/web/pull-requests/42`; the changes, diff, comments and
	 * activities calls append their suffix to it.
	 */
	String PULL_REQUEST_API_ENDPOINT = REST_API_BASE_PATH + "/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME + "}/pull-requests/" +
			"{" + PULL_REQUEST_ID_PARAMETER_NAME + "}";

	/** The token check header sent with state-altering requests to the Bitbucket API. */
	String TOKEN_CHECK_HEADER = "X-Atlassian-Token: no-check";

	/**
	 * Used to retrieve {@link BitbucketVersionInformation} about the Bitbucket
	 * api version.
	 */
	@GET(SERVER_VERSION_API_ENDPOINT)
	BitbucketVersionInformation getServerVersion() throws ServiceCallException;

	/**
	 * Used to retrieve the {@link BitbucketInstallationRepositories.InstallationRepository} for the given repoSlug.
	 */
	@GET(REPOSITORY_API_ENDPOINT)
	BitbucketInstallationRepositories.InstallationRepository getRepository(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
										 @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug) throws ServiceCallException;

	/**
	 * Used to retrieve {@link BitbucketServerPullRequest} for the given pullRequestId.
	 */
	@GET(PULL_REQUEST_API_ENDPOINT)
	Call<BitbucketServerPullRequest> getPullRequest(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
															@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
															@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId);

	/**
	 * Used to update the description of a pull request.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@PUT(PULL_REQUEST_API_ENDPOINT)
	Void putPullRequestDescription(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
										  @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
										  @Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
										  @Body BitbucketServerPullRequestDescription description) throws ServiceCallException;

	/**
	 * Used to retrieve {@link BitbucketServerPullRequests} of a repository for the given starting page.
	 */
	@GET(REST_API_BASE_PATH + "/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME + "}/pull-requests")
	BitbucketServerPullRequests getOpenPullRequests(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
														   @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
														   @Query(PAGE_LIMIT_PARAMETER_NAME) int limit,
														   @Query(PAGE_START_PARAMETER_NAME) @Nullable Long start,
														   @Query("direction") String direction, @Query("at") String reference) throws ServiceCallException;

	/**
	 * Used to retrieve {@link BitBucketServerPullRequestChanges} for the given starting page.
	 */
	@GET(PULL_REQUEST_API_ENDPOINT + "/changes")
	BitBucketServerPullRequestChanges getPullRequestChanges(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Query(PAGE_LIMIT_PARAMETER_NAME) int limit,
			@Query(PAGE_START_PARAMETER_NAME) @Nullable Long start) throws ServiceCallException;

	/**
	 * Used to retrieve {@link BitbucketServerPullRequestDiffs} for the given pull request.
	 */
	@GET(PULL_REQUEST_API_ENDPOINT + "/diff")
	BitbucketServerPullRequestDiffs getPullRequestDiff(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId) throws ServiceCallException;

	/**
	 * Used to retrieve {@link BitbucketServerPullRequestComments} for the given path of a pull request.
	 */
	@GET(PULL_REQUEST_API_ENDPOINT + "/comments")
	BitbucketServerPullRequestComments getPullRequestCommentsForPath(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
																	 @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
																	 @Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
																	 @Query(PAGE_LIMIT_PARAMETER_NAME) int limit,
																	 @Query(PAGE_START_PARAMETER_NAME) @Nullable Long start,
																	 @Query("path") String path) throws ServiceCallException;

	/**
	 * Used to post new {@link BitbucketServerInlinePullRequestComment inline pull request comments}.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST(PULL_REQUEST_API_ENDPOINT + "/comments")
	Void postInlinePullRequestComment(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
											 @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
											 @Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
											 @Body BitbucketServerInlinePullRequestComment comment) throws ServiceCallException;

	/**
	 * Used to post new {@link BitbucketServerPullRequestComment pull request comments}.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST(PULL_REQUEST_API_ENDPOINT + "/comments")
	Void postPullRequestComment(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
										 @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
										 @Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
										 @Body BitbucketServerPullRequestComment comment) throws ServiceCallException;

	/**
	 * Used to delete pull request comments.
	 */
	@DELETE(PULL_REQUEST_API_ENDPOINT + "/comments/{commentId}")
	Void deletePullRequestComment(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
										  @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
										  @Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
										  @Path("commentId") long commentId,
										  @Query("version") long version) throws ServiceCallException;

	/**
	 * The path spells out the core prefix as a literal rather than using `REST_API_BASE_PATH`, so
	 * changing that constant does not move this call or the webhook and commit-builds calls below.
	 * The body sets the participant status for the user named by `userSlug` on the given pull
	 * request.
	 */
	@PUT("rest/api/1.0/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME + "}/pull-requests/{" + PULL_REQUEST_ID_PARAMETER_NAME + "}/participants/{userSlug}")
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	Void putPullRequestReviewStatus(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
										   @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
										   @Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
										   @Path("userSlug") String userSlug,
										   @Body BitbucketServerCodeStatus codeStatus) throws ServiceCallException;

	/**
	 * Creates a webhook on the repository from the JSON body; the method is declared to return no
	 * body.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST("rest/api/1.0/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME + "}/webhooks")
	Void postWebHook(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
							@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug, @Body BitbucketServerWebHook webHook) throws ServiceCallException;

	/**
	 * Replaces the webhook with the given `int` id in place, using the same body type as creation,
	 * so one `BitbucketServerWebHook` model serves both calls.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@PUT("rest/api/1.0/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME + "}/webhooks/{webhookId}")
	Void putWebHook(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
							   @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
							   @Path("webhookId") int webhookId, @Body BitbucketServerWebHook webHook) throws ServiceCallException;

	/**
	 * Lists the repository's webhooks one page at a time; a caller walks the pages by passing each
	 * next offset as `start`, starting from null.
	 */
	@GET("rest/api/1.0/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME + "}/webhooks")
	BitbucketServerWebHooks getWebhooks(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
												@Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
												@Query(PAGE_LIMIT_PARAMETER_NAME) int limit,
												@Query(PAGE_START_PARAMETER_NAME) @Nullable Long start) throws ServiceCallException;

	/**
	 * Posts a build status scoped to the repository as well as the commit, unlike the legacy
	 * variant, which identifies the commit alone.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST("rest/api/1.0/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME + "}/commits/{commit}/builds")
	Void postCommitStatus(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
						  @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
						  @Path("commit") String commit,
						  @Body CommitStatus commitStatus) throws ServiceCallException;

	/**
	 * Sends the same `CommitStatus` body as the repository-scoped call, but to the build-status
	 * path, which identifies the target by commit hash only.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST(LEGACY_COMMIT_STATUS_ENDPOINT)
	Void postLegacyCommitStatus(@Path("commit") String commit,
						  @Body CommitStatus commitStatus) throws ServiceCallException;

	/**
	 * Reads build statuses from the same legacy path that `postLegacyCommitStatus` writes to,
	 * paged by `limit` and `start`.
	 */
	@GET(LEGACY_COMMIT_STATUS_ENDPOINT)
	CommitStatuses getCommitBuildStatuses(@Path("commit") String commit,
												 @Query(PAGE_LIMIT_PARAMETER_NAME) int limit,
												 @Query(PAGE_START_PARAMETER_NAME) @Nullable Long start) throws ServiceCallException;

	/**
	 * Annotations are posted under the report path for `INSIGHT_KEY`, so they attach to the same
	 * report that the get, put and delete calls below address for that commit.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST(INSIGHTS_API_ENDPOINT + "/commits/{commit}/reports/" + INSIGHT_KEY + "/annotations")
	Void postCodeInsightAnnotation(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
								   @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
								   @Path("commit") String commit,
								   @Body BitbucketServerCodeInsightAnnotations annotations) throws ServiceCallException;

	/**
	 * Returns the {@link BitbucketServerCodeInsightReport} used by Melnevo if it exists for the
	 * given commit. Returns null if the report does not exist, throws exceptions for other errors.
	 */
	@GET(INSIGHTS_API_ENDPOINT + "/commits/{commit}/reports/" + INSIGHT_KEY)
	@Nullable BitbucketServerCodeInsightReport getMelnevoCodeInsightReport(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
																			 @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
																			 @Path("commit") String commit) throws ServiceCallException;

	/**
	 * This creates the Melnevo insight report for the commit, or overwrites an existing one
	 * under the same key.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@PUT(INSIGHTS_API_ENDPOINT + "/commits/{commit}/reports/" + INSIGHT_KEY)
	Void putCodeInsightReport(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
							  @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
							  @Path("commit") String commit,
							  @Body BitbucketServerCodeInsightReport report) throws ServiceCallException;

	/**
	 * This removes the Melnevo insight report for the commit. Only the report under INSIGHT_KEY
	 * is targeted.
	 */
	@DELETE(INSIGHTS_API_ENDPOINT + "/commits/{commit}/reports/" + INSIGHT_KEY)
	Void deleteCodeInsightReport(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
								 @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
								 @Path("commit") String commit) throws ServiceCallException;

	/**
	 * Used to retrieve {@link BitbucketServerPullRequestActivities} of a pull request for the given starting page.
	 */
	@GET(PULL_REQUEST_API_ENDPOINT + "/activities")
	BitbucketServerPullRequestActivities getPullRequestActivities(@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
																 @Path(REPO_SLUG_PARAMETER_NAME) String repoSlug,
																 @Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
																 @Query(PAGE_LIMIT_PARAMETER_NAME) int limit,
																 @Query(PAGE_START_PARAMETER_NAME) @Nullable Long start) throws ServiceCallException;
}
