/*
 * Declares the Retrofit endpoints behind the pull request client: comments, pull requests and
 * their files, check runs, commit statuses, collaborator checks and server meta information. Each
 * list endpoint comes as a pair: a first-page method returning a Call with a per_page size, and a
 * FromNextPage method taking a full URL. The client hands both to HttpPaginationUtils to walk
 * every page. Single-object methods return the body directly and declare ServiceCallException
 * rather than returning a Call.
 */
package com.melnevo.index.repository.git.github.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.CheckRuns;
import com.melnevo.index.repository.git.github.data.CombinedCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubChangedFile;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.data.GitHubPullRequestComment;
import com.melnevo.index.repository.git.github.data.MetaInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface IGitHubPullRequestApi extends IRetrofitApi {

	String PULL_REQUEST_NUMBER_PARAM_NAME = "pullRequestNumber";
	String COMMENT_ID_PARAM_NAME = "commentId";
	String CHECK_RUN_ID_PARAM_NAME = "checkRunId";
	String REF_PARAM_NAME = "ref";
	String STATUS_PARAM_NAME = "status";

	/**
	 * Comments go through the issues path because GitHub treats each pull request as an issue; for
	 * example, pull request 42 in owner/repo resolves to repos/owner/repo/issues/42/comments.
	 */
	String PULL_REQUEST_COMMENTS_ENDPOINT = "repos/{owner}/{repo}/issues/{" + PULL_REQUEST_NUMBER_PARAM_NAME + "}/comments";
	/**
	 * Addressed by comment ID alone, with no pull request number, which is all the delete call
	 * supplies.
	 */
	String PULL_REQUEST_SINGLE_COMMENT_ENDPOINT = "repos/{owner}/{repo}/issues/comments/{" + COMMENT_ID_PARAM_NAME + "}";
	String PULL_REQUESTS_ENDPOINT = "repos/{owner}/{repo}/pulls";
	/**
	 * Built by concatenation, so PULL_REQUEST_FILES_ENDPOINT expands to
	 * repos/{owner}/{repo}/pulls/{pullRequestNumber}/files.
	 */
	String SINGLE_PULL_REQUEST_ENDPOINT = PULL_REQUESTS_ENDPOINT + "/{" + PULL_REQUEST_NUMBER_PARAM_NAME + "}";
	String PULL_REQUEST_FILES_ENDPOINT = SINGLE_PULL_REQUEST_ENDPOINT + "/files";

	String CHECK_RUNS_ENDPOINT = "repos/{owner}/{repo}/check-runs";
	String SINGLE_CHECK_RUN_ENDPOINT = CHECK_RUNS_ENDPOINT + "/{" + CHECK_RUN_ID_PARAM_NAME + "}";

	// Commit endpoints

	String COMMIT_PATH = "repos/{owner}/{repo}/commits/{" + REF_PARAM_NAME + "}";
	/**
	 * The ref placeholder receives the commit SHA the client passes in.
	 */
	String COMMIT_CHECK_RUNS_ENDPOINT = COMMIT_PATH + "/check-runs";
	String COMBINED_COMMIT_STATUS_ENDPOINT = COMMIT_PATH + "/status";
	String COLLABORATORS_USER_ENDPOINT = "repos/{owner}/{repo}/collaborators/{username}";

	@GET(PULL_REQUEST_COMMENTS_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubPullRequestComment[]> getPullRequestComments(@Path("owner") String owner, @Path("repo") String repo,
			@Path(PULL_REQUEST_NUMBER_PARAM_NAME) int pullRequestNumber, @Query("per_page") int pageSize);

	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubPullRequestComment[]> getPullRequestCommentsFromNextPage(@Url String url);

	@DELETE(PULL_REQUEST_SINGLE_COMMENT_ENDPOINT)
	Void deletePullRequestComment(@Path("owner") String owner, @Path("repo") String repo, @Path(COMMENT_ID_PARAM_NAME) long commentId) throws ServiceCallException;
	/**
	 * Posts the comment object as the request body to the same path the comments are listed from.
	 */
	@POST(PULL_REQUEST_COMMENTS_ENDPOINT)
	Void createPullRequestComment(@Path("owner") String owner, @Path("repo") String repo, @Path(PULL_REQUEST_NUMBER_PARAM_NAME) int pullRequestNumber, @Body GitHubPullRequestComment comment) throws ServiceCallException;

	/**
	 * Fetches all open pull requests and their data, this includes the name and
	 * branches involved ("head" and "base").
	 */
	@GET(PULL_REQUESTS_ENDPOINT + "?state=open")
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubPullRequest[]> getOpenPullRequests(@Path("owner") String owner, @Path("repo") String repo, @Query("per_page") int pageSize);

	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubPullRequest[]> getOpenPullRequestsFromNextPage(@Url String url);

	@GET(SINGLE_PULL_REQUEST_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	GitHubPullRequest getPullRequest(@Path("owner") String owner, @Path("repo") String repo, @Path(PULL_REQUEST_NUMBER_PARAM_NAME) int pullRequestNumber) throws ServiceCallException;

	/**
	 * Fetches a list of all files involved in the given pull request.
	 */
	@GET(PULL_REQUEST_FILES_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubChangedFile[]> getPullRequestFiles(@Path("owner") String owner, @Path("repo") String repo, @Path(PULL_REQUEST_NUMBER_PARAM_NAME) int pullRequestNumber, @Query("per_page") int pageSize);

	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubChangedFile[]> getPullRequestFilesFromNextPage(@Url String url);

	/**
	 * Returns the created run so the client can read its ID.
	 */
	@POST(CHECK_RUNS_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	CheckRun createCheckRun(@Path("owner") String owner, @Path("repo") String repo, @Body CheckRun checkRun) throws ServiceCallException;

	/**
	 * A failed lookup throws, and the client turns that into an empty Optional.
	 */
	@GET(SINGLE_CHECK_RUN_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	CheckRun getCheckRunById(@Path("owner") String owner, @Path("repo") String repo, @Path(CHECK_RUN_ID_PARAM_NAME) long checkRunId) throws ServiceCallException;

	/**
	 * Sends a full CheckRun body; closeCheckRun passes a copy of the fetched run with only the
	 * summary, text and conclusion replaced.
	 */
	@PATCH(SINGLE_CHECK_RUN_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	Void updateCheckRun(@Path("owner") String owner, @Path("repo") String repo, @Path(CHECK_RUN_ID_PARAM_NAME) long checkRunId, @Body CheckRun checkRun) throws ServiceCallException;

	/**
	 * No filter parameter is sent, so GitHub's default filter applies, unlike the overload below.
	 */
	@GET(COMMIT_CHECK_RUNS_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	Call<CheckRuns> getCheckRunsForCommit(@Path("owner") String owner, @Path("repo") String repo, @Path(REF_PARAM_NAME) String ref, @Query("per_page") int pageSize);

	/**
	 * This overload adds filter=all and a status query. Both overloads share the next-page method
	 * below because each returns the CheckRuns wrapper, from which the client extracts the list.
	 */
	@GET(COMMIT_CHECK_RUNS_ENDPOINT + "?filter=all")
	@Headers("Accept: application/vnd.github+json")
	Call<CheckRuns> getCheckRunsForCommit(@Path("owner") String owner, @Path("repo") String repo, @Path(REF_PARAM_NAME) String ref, @Query("status") String checkRunStatus, @Query("per_page") int pageSize);

	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<CheckRuns> getCheckRunsForCommitFromNextPage(@Url String url);

	/**
	 * Each page wraps its statuses in a CombinedCommitStatus, which the client unwraps with
	 * getCommitStatuses.
	 */
	@GET(COMBINED_COMMIT_STATUS_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	Call<CombinedCommitStatus> getCombinedCommitStatus(@Path("owner") String owner, @Path("repo") String repo, @Path(REF_PARAM_NAME) String ref, @Query("per_page") int pageSize);

	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<CombinedCommitStatus> getCombinedCommitStatusFromNextPage(@Url String url);

	/**
	 * GitHub answers 204 for a collaborator and 404 otherwise; the client maps the 404
	 * ServiceCallException to false and rethrows any other failure.
	 */
	@GET(COLLABORATORS_USER_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	Void checkUserIsCollaborator(@Path("owner") String owner, @Path("repo") String repo, @Path("username") String username) throws ServiceCallException;

	/**
	 * Uses the relative path meta and omits the Accept header the other methods set.
	 */
	@GET("meta")
	MetaInfo getMetaInfoForEnterpriseInstance() throws ServiceCallException;
}
