package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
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

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Endpoints of Gitea's API.
 */
public interface IGiteaApi extends IRetrofitApi {

	/** The base path of the REST API of the Gitea instance. */
	String REST_API_BASE_PATH = "api/v1/";

	/** The name of the parameter containing the owner of a repository. */
	String REPO_OWNER_PARAMETER_NAME = "owner";

	/** The name of the parameter containing the name of a repository. */
	String REPO_NAME_PARAMETER_NAME = "repo";

	/** The name of the parameter for limiting the number of elements in the response. */
	String PAGE_LIMIT_PARAMETER_NAME = "limit";

	/** The name of the parameter that identifies a pull request */
	String PULL_REQUEST_NUMBER_PARAMETER_NAME = "number";

	/** The name of the parameter that identifies a pull request review */
	String PULL_REQUEST_REVIEW_ID_PARAMETER_NAME = "id";

	/** The name of the parameter that identifies a commit */
	String COMMIT_SHA_PARAMETER_NAME = "sha";

	/** The name of the parameter that identifies an issue */
	String ISSUE_INDEX_PARAMETER_NAME = "index";

	/** The name of the parameter that identifies an issue comment */
	String ISSUE_COMMENT_ID_PARAMETER_NAME = "id";

	/**
	 * Repository-scoped base path, e.g. "api/v1/repos/{owner}/{repo}"; all other repository
	 * endpoints build on this string.
	 */
	String REPOSITORY_API_ENDPOINT = REST_API_BASE_PATH + "repos/{" + REPO_OWNER_PARAMETER_NAME
			+ "}/{" + REPO_NAME_PARAMETER_NAME + "}";

	String REPOSITORY_WEBHOOKS_API_ENDPOINT = REPOSITORY_API_ENDPOINT + "/hooks";

	/**
	 * Fetches information about a repository.
	 *
	 * @param owner The owner of the repository.
	 * @param repo  The name of the repository.
	 * @throws ServiceCallException if the request fails.
	 */
	@GET(REPOSITORY_API_ENDPOINT)
	GiteaRepository getRepository(@Path(REPO_OWNER_PARAMETER_NAME) String owner,
								  @Path(REPO_NAME_PARAMETER_NAME) String repo) throws ServiceCallException;

	/**
	 * Fetches the list of registered Gitea Web-Hooks for a repository. The returned value is paginated.
	 *
	 * @return the list of GiteaWebhook objects
	 */
	@GET(REPOSITORY_WEBHOOKS_API_ENDPOINT)
	Call<GiteaWebhook[]> getWebhooks(@Path(REPO_OWNER_PARAMETER_NAME) String owner,
									 @Path(REPO_NAME_PARAMETER_NAME) String repo,
									 @Query(PAGE_LIMIT_PARAMETER_NAME) int limit);

	/**
	 * Fetches the list of registered Gitea Web-Hooks for the next page of the repository.
	 *
	 * @return the list of GiteaWebhook objects
	 */
	@GET
	Call<GiteaWebhook[]> getWebhooksFromNextPage(
			@Url String url);

	/**
	 * Registers a Web-Hook for a repository.
	 *
	 * @param owner   The owner of the repository.
	 * @param repo    The name of the repository.
	 * @param webhook The payload of our Web-Hook to be registered to the repository.
	 * @return Does not return any information.
	 */
	@POST(REPOSITORY_WEBHOOKS_API_ENDPOINT)
	Void postWebhook(
			@Path(REPO_OWNER_PARAMETER_NAME) String owner,
			@Path(REPO_NAME_PARAMETER_NAME) String repo,
			@Body GiteaWebhook webhook)
			throws ServiceCallException;


	// PULL REQUEST

	String PULL_REQUESTS_API_ENDPOINT = REPOSITORY_API_ENDPOINT + "/pulls";

	/**
	 * The open-state filter is baked into the path, so this call never returns closed or merged
	 * pull requests.
	 */
	@GET(PULL_REQUESTS_API_ENDPOINT + "?state=open")
	Call<GiteaPullRequest[]> getOpenPullRequests(
			@Path(REPO_OWNER_PARAMETER_NAME) String owner,
			@Path(REPO_NAME_PARAMETER_NAME) String repo,
			@Query(PAGE_LIMIT_PARAMETER_NAME) int limit);

	/**
	 * Follow-up pages are requested with the absolute URL the server supplied for the next page,
	 * so no path parameters are needed here.
	 */
	@GET
	Call<GiteaPullRequest[]> getOpenPullRequestsFromNextPage(
			@Url String url
	);

	String SINGLE_PULL_REQUEST_API_ENDPOINT = PULL_REQUESTS_API_ENDPOINT + "/{" + PULL_REQUEST_NUMBER_PARAMETER_NAME + "}";

	@PATCH(SINGLE_PULL_REQUEST_API_ENDPOINT)
	Void updatePullRequest(
			@Path(REPO_OWNER_PARAMETER_NAME) String owner,
			@Path(REPO_NAME_PARAMETER_NAME) String repo,
			@Path(PULL_REQUEST_NUMBER_PARAMETER_NAME) long pullNumber,
			@Body GiteaPullRequestPatch pullRequestPatch
	) throws ServiceCallException;

	@GET(SINGLE_PULL_REQUEST_API_ENDPOINT)
	GiteaPullRequest getPullRequest(
			@Path(REPO_OWNER_PARAMETER_NAME) String owner,
			@Path(REPO_NAME_PARAMETER_NAME) String repo,
			@Path(PULL_REQUEST_NUMBER_PARAMETER_NAME) long pullNumber
	) throws ServiceCallException;

	String PULL_REQUEST_REVIEWS_API_ENDPOINT = SINGLE_PULL_REQUEST_API_ENDPOINT + "/reviews";

	@GET(PULL_REQUEST_REVIEWS_API_ENDPOINT)
	Call<GiteaPullRequestReview[]> getPullRequestReviews(
			@Path(REPO_OWNER_PARAMETER_NAME) String owner,
			@Path(REPO_NAME_PARAMETER_NAME) String repo,
			@Path(PULL_REQUEST_NUMBER_PARAMETER_NAME) long pullNumber,
			@Query(PAGE_LIMIT_PARAMETER_NAME) int limit
	);

	@GET
	Call<GiteaPullRequestReview[]> getPullRequestReviewsFromNextPage(
			@Url String url
	);

	/**
	 * Review id placeholder is "id", the same name the issue comment endpoint uses; both live in
	 * separate paths, so they do not clash.
	 */
	String SINGLE_PULL_REQUEST_REVIEW_API_ENDPOINT = PULL_REQUEST_REVIEWS_API_ENDPOINT + "/{" + PULL_REQUEST_REVIEW_ID_PARAMETER_NAME + "}";
	/**
	 * Returns all comments of one review in a single unpaged call.
	 */
	@GET(SINGLE_PULL_REQUEST_REVIEW_API_ENDPOINT + "/comments")
	GiteaPullRequestReviewComment[] getPullRequestReviewComments(
			@Path(REPO_OWNER_PARAMETER_NAME) String owner,
			@Path(REPO_NAME_PARAMETER_NAME) String repo,
			@Path(PULL_REQUEST_NUMBER_PARAMETER_NAME) long pullNumber,
			@Path(PULL_REQUEST_REVIEW_ID_PARAMETER_NAME) int reviewIndex
	) throws ServiceCallException;

	@POST(PULL_REQUEST_REVIEWS_API_ENDPOINT)
	Void postPullRequestReview(
			@Path(REPO_OWNER_PARAMETER_NAME) String owner,
			@Path(REPO_NAME_PARAMETER_NAME) String repo,
			@Path(PULL_REQUEST_NUMBER_PARAMETER_NAME) long pullNumber,
			@Body GiteaPullRequestReviewCreate review
	) throws ServiceCallException;

	@DELETE(SINGLE_PULL_REQUEST_REVIEW_API_ENDPOINT)
	Void deletePullRequestReview(
			@Path(REPO_OWNER_PARAMETER_NAME) String owner,
			@Path(REPO_NAME_PARAMETER_NAME) String repo,
			@Path(PULL_REQUEST_NUMBER_PARAMETER_NAME) long pullNumber,
			@Path(PULL_REQUEST_REVIEW_ID_PARAMETER_NAME) Integer commentId
	) throws ServiceCallException;

	/**
	 * Paginated like the other list calls; later pages go through the next-page variant below.
	 */
	@GET(SINGLE_PULL_REQUEST_API_ENDPOINT + "/files")
	Call<GiteaChangedFile[]> getPullRequestChangedFiles(
			@Path(REPO_OWNER_PARAMETER_NAME) String owner,
			@Path(REPO_NAME_PARAMETER_NAME) String repo,
			@Path(PULL_REQUEST_NUMBER_PARAMETER_NAME) long pullNumber,
			@Query(PAGE_LIMIT_PARAMETER_NAME) int limit
	);

	@GET
	Call<GiteaChangedFile[]> getPullRequestChangedFilesFromNextPage(
			@Url String url
	);

	// COMMIT STATUS API

	String COMMIT_STATUS_ENDPOINT = REST_API_BASE_PATH + "repos/{" + REPO_OWNER_PARAMETER_NAME
			+ "}/{" + REPO_NAME_PARAMETER_NAME + "}/statuses/{" + COMMIT_SHA_PARAMETER_NAME + "}";

	/**
	 * Creates a commit status for a commit.
	 *
	 * @param owner      The owner of the repository.
	 * @param repo       The name of the repository.
	 * @param sha        The commit hash.
	 * @param giteaCommitStatusCreate The commit status to create.
	 * @throws ServiceCallException if the request fails.
	 */
	@POST(COMMIT_STATUS_ENDPOINT)
	Void postCommitStatus(@Path(REPO_OWNER_PARAMETER_NAME) String owner,
						  @Path(REPO_NAME_PARAMETER_NAME) String repo,
						  @Path(COMMIT_SHA_PARAMETER_NAME) String sha,
						  @Body GiteaCommitStatusCreate giteaCommitStatusCreate) throws ServiceCallException;

	/**
	 * Fetches the list of commit statuses for a commit.
	 *
	 * @param owner      The owner of the repository.
	 * @param repo       The name of the repository.
	 * @param sha        The commit hash.
	 * @param pageLimit  The maximum number of elements in the response.
	 * @return The list of commit statuses.
	 */
	@GET(COMMIT_STATUS_ENDPOINT)
	Call<GiteaCommitStatus[]> getCommitStatuses(@Path(REPO_OWNER_PARAMETER_NAME) String owner,
												@Path(REPO_NAME_PARAMETER_NAME) String repo,
												@Path(COMMIT_SHA_PARAMETER_NAME) String sha,
												@Query(PAGE_LIMIT_PARAMETER_NAME) int pageLimit);

	/**
	 * Fetches the list of commit statuses for the next page of a commit.
	 *
	 * @param url The URL of the next page.
	 * @return The list of commit statuses.
	 */
	@GET
	Call<GiteaCommitStatus[]> getCommitStatusesFromNextPage(@Url String url);

	// ISSUE COMMENT API

	String ISSUE_COMMENTS_ENDPOINT = REST_API_BASE_PATH + "repos/{" + REPO_OWNER_PARAMETER_NAME
			+ "}/{" + REPO_NAME_PARAMETER_NAME + "}/issues/{" + ISSUE_INDEX_PARAMETER_NAME + "}/comments";
	/**
	 * Pull requests share Gitea's issue numbering, so issue comment endpoints are used with pull
	 * request numbers.
	 */
	String SINGLE_ISSUE_COMMENT_ENDPOINT = ISSUE_COMMENTS_ENDPOINT + "/{" + ISSUE_COMMENT_ID_PARAMETER_NAME + "}";

	/**
	 * Fetches the list of issue comments for an issue.
	 *
	 * @param owner      The owner of the repository.
	 * @param repo       The name of the repository.
	 * @param issueIndex The issue index.
	 * @param pageLimit  The maximum number of elements in the response.
	 * @return The list of issue comments.
	 */
	@GET(ISSUE_COMMENTS_ENDPOINT)
	Call<GiteaIssueComment[]> getIssueComments(@Path(REPO_OWNER_PARAMETER_NAME) String owner,
											   @Path(REPO_NAME_PARAMETER_NAME) String repo,
											   @Path(ISSUE_INDEX_PARAMETER_NAME) long issueIndex,
											   @Query(PAGE_LIMIT_PARAMETER_NAME) int pageLimit);

	/**
	 * Fetches the list of issue comments for the next page of an issue.
	 *
	 * @param url The URL of the next page.
	 * @return The list of issue comments.
	 */
	@GET
	Call<GiteaIssueComment[]> getIssueCommentsFromNextPage(@Url String url);

	/**
	 * Posts a comment to an issue.
	 *
	 * @param owner          The owner of the repository.
	 * @param repo           The name of the repository.
	 * @param pullRequestNum The pull request number.
	 * @param comment        The comment to post.
	 * @throws ServiceCallException if the request fails.
	 */
	@POST(ISSUE_COMMENTS_ENDPOINT)
	Void postIssueComment(@Path(REPO_OWNER_PARAMETER_NAME) String owner,
						  @Path(REPO_NAME_PARAMETER_NAME) String repo,
						  @Path(ISSUE_INDEX_PARAMETER_NAME) Integer pullRequestNum,
						  @Body GiteaIssueCommentCreate comment) throws ServiceCallException;

	/**
	 * Deletes an issue comment from a pull request.
	 *
	 * @param owner          The owner of the repository.
	 * @param repo           The name of the repository.
	 * @param pullRequestNum The pull request number.
	 * @param commentId      The id of the comment to delete.
	 * @throws ServiceCallException if the request fails.
	 */
	@DELETE(SINGLE_ISSUE_COMMENT_ENDPOINT)
	Void deleteIssueComment(@Path(REPO_OWNER_PARAMETER_NAME) String owner,
							@Path(REPO_NAME_PARAMETER_NAME) String repo,
							@Path(ISSUE_INDEX_PARAMETER_NAME) Integer pullRequestNum,
							@Path(ISSUE_COMMENT_ID_PARAMETER_NAME) Integer commentId) throws ServiceCallException;
}
