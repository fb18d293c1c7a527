/*
 * Retrofit interface for the Azure DevOps pull request endpoints. It covers listing and reading
 * pull requests, posting statuses, editing descriptions, managing comment threads and their
 * comments, and reading iterations and their file changes. Every path is relative and pins its
 * api-version in the query string, and every call declares ServiceCallException. Pull request ids
 * are long in getPullRequest and the iteration calls but int in the status, update and thread
 * calls, so callers must convert between them.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitIterationChangesDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDescriptionDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestIterationsDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestStatusDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestThreadDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestThreadsDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestsDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitThreadCommentDto;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit declarations for Azure DevOps Git pull request REST endpoints.
 */
public interface IAzureDevOpsGitPullRequestRestApi extends IRetrofitApi {

	/**
	 * Lists the pull requests of one repository. The path takes only the repository id, with no
	 * filter or paging parameters.
	 */
	@GET("_apis/git/repositories/{repositoryId}/pullRequests?api-version=5.0")
	AzureDevOpsGitPullRequestsDto getPullRequests(@Path("repositoryId") String repositoryId)
			throws ServiceCallException;

	/**
	 * Get one pull request by id
	 *
	 * @param repositoryId
	 *            The repository ID of the pull request’s target branch.
	 * @param pullRequestId
	 *            The ID of the pull request to retrieve.
	 */
	@GET("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}?api-version=5.0&includeCommits=true")
	AzureDevOpsGitPullRequestDto getPullRequest(
			@Path("repositoryId") String repositoryId,
			@Path("pullRequestId") long pullRequestId)
			throws ServiceCallException;


	/**
	 * Create a pull request status
	 *
	 * @param repositoryId
	 *            The repository ID of the pull request’s target branch.
	 * @param pullRequestId
	 *            The ID of the pull request.
	 */
	@POST("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/statuses?api-version=5.0-preview.1")
	AzureDevOpsGitPullRequestStatusDto createPullRequestStatus(
			@Path("repositoryId") String repositoryId,
			@Path("pullRequestId") int pullRequestId,
			@Body AzureDevOpsGitPullRequestStatusDto body)
			throws ServiceCallException;

	/**
	 * Sends a description DTO as the PATCH body and returns the pull request DTO from the
	 * response.
	 */
	@PATCH("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}?api-version=5.0")
	AzureDevOpsGitPullRequestDto updatePullRequest(
			@Path("repositoryId") String repositoryId,
			@Path("pullRequestId") int pullRequestId,
			@Body AzureDevOpsGitPullRequestDescriptionDto body)
			throws ServiceCallException;

	/**
	 * Reads all comment threads of a pull request as one DTO. Its thread and comment ids feed the
	 * delete, update and comment calls below.
	 */
	@GET("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads?api-version=5.0")
	AzureDevOpsGitPullRequestThreadsDto getPullRequestThreads(
			@Path("repositoryId") String repositoryId,
			@Path("pullRequestId") int pullRequestId)
			throws ServiceCallException;

	/**
	 * Declaring Void as the return type tells Retrofit not to convert a response body.
	 */
	@DELETE("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads/{threadId}/comments/{commentId}?api-version=5.0")
	Void deletePullRequestComment(
			@Path("repositoryId") String repositoryId,
			@Path("pullRequestId") int pullRequestId,
			@Path("threadId") int threadId,
			@Path("commentId") int commentId)
			throws ServiceCallException;

	/**
	 * Edits one existing comment, addressed by both its thread id and its comment id.
	 */
	@PATCH("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads/{threadId}/comments/{commentId}?api-version=5.0")
	AzureDevOpsGitThreadCommentDto updatePullRequestComment(
			@Path("repositoryId") String repositoryId,
			@Path("pullRequestId") int pullRequestId,
			@Path("threadId") int threadId,
			@Path("commentId") int commentId,
			@Body AzureDevOpsGitThreadCommentDto body)
			throws ServiceCallException;

	/**
	 * Adds a comment to a thread that already exists, such as one created through
	 * createPullRequestThread.
	 */
	@POST("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads/{threadId}/comments?api-version=5.0")
	AzureDevOpsGitThreadCommentDto addPullRequestComment(
			@Path("repositoryId") String repositoryId,
			@Path("pullRequestId") int pullRequestId,
			@Path("threadId") int threadId,
			@Body AzureDevOpsGitThreadCommentDto body)
			throws ServiceCallException;

	/**
	 * Opens a new thread on the pull request and returns the resulting thread DTO.
	 */
	@POST("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads?api-version=5.0")
	AzureDevOpsGitPullRequestThreadDto createPullRequestThread(
			@Path("repositoryId") String repositoryId,
			@Path("pullRequestId") int pullRequestId,
			@Body AzureDevOpsGitPullRequestThreadDto body)
			throws ServiceCallException;

	/**
	 * Uses the same thread DTO type that createPullRequestThread sends, addressed by the thread
	 * id.
	 */
	@PATCH("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads/{threadId}?api-version=5.0")
	AzureDevOpsGitPullRequestThreadDto updatePullRequestThread(
			@Path("repositoryId") String repositoryId,
			@Path("pullRequestId") int pullRequestId,
			@Path("threadId") int threadId,
			@Body AzureDevOpsGitPullRequestThreadDto body)
			throws ServiceCallException;

	/**
	 * Lists the iterations of a pull request. An iteration id from the result is what
	 * getPullRequestIterationChanges takes as iterationId.
	 */
	@GET("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/iterations?api-version=5.0")
	AzureDevOpsGitPullRequestIterationsDto getPullRequestIterations(
			@Path("repositoryId") String repositoryId,
			@Path("pullRequestId") long pullRequestId)
			throws ServiceCallException;

	/**
	 * Returns the changes of one iteration. The pull request id is long here, while the iteration
	 * id is int.
	 */
	@GET("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/iterations/{iterationId}/changes?api-version=5.0")
	AzureDevOpsGitIterationChangesDto getPullRequestIterationChanges(
			@Path("repositoryId") String repositoryId,
			@Path("pullRequestId") long pullRequestId,
			@Path("iterationId") int iterationId)
			throws ServiceCallException;
}
