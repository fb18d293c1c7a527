/*
 * Declares the Retrofit interface through which the connector talks to a GitLab server's REST API
 * v4; Retrofit turns each annotated method into an HTTP request against relative paths assembled
 * from the constants below. Methods that return a Call hand execution and paging to the caller,
 * who follows up with the matching @Url "Next" method. Methods that return a data object or Void
 * give back the response directly and declare ServiceCallException.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.gitlab.data.GitLabBranch;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommit;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommitStatus;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabHook;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;
import com.melnevo.index.repository.git.gitlab.data.GitLabProjectUser;
import com.melnevo.index.repository.git.gitlab.data.GitLabUser;
import com.melnevo.index.repository.git.gitlab.data.GitLabVersion;
import com.melnevo.index.repository.git.gitlab.data.GitlabProjectLanguages;

import org.jetbrains.annotations.TestOnly;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Each endpoint here is relative, so it is resolved against the base URL of the Retrofit instance
 * that creates the proxy.
 */
public interface IGitLabApi extends IRetrofitApi {

	/**
	 * Holds the same prefix that each endpoint string below writes out literally, so editing this
	 * constant alone leaves every path unchanged.
	 */
	String REST_API_BASE_PATH = "api/v4/";

	/**
	 * GitLab's page-size query parameter; each method that takes a perPage argument sends it, e.g.
	 * perPage 100 adds per_page=100.
	 */
	String PER_PAGE_PARAMETER_NAME = "per_page";

	/**
	 * Used as a query parameter, not a path placeholder, to filter commits by branch.
	 */
	String BRANCH_PARAMETER_NAME = "ref_name";
	String REPOSITORY_PATH_PARAMETER_NAME = "repositoryPath";
	String USER_ID_PARAMETER_NAME = "userId";
	String HOOK_ID_PARAMETER_NAME = "hookId";
	String MERGE_REQUEST_ID_PARAMETER_NAME = "mergeRequestId";
	String DISCUSSION_ID_PARAMETER_NAME = "discussionId";
	String NOTE_ID_PARAMETER_NAME = "noteId";
	String BODY_PARAMETER_NAME = "body";
	/**
	 * GitLab query parameter that keeps only projects where the user has at least this numeric
	 * access level.
	 */
	String MIN_ACCESS_LEVEL_PARAMETER_NAME = "min_access_level";
	/**
	 * Placeholder for the commit SHA or ref inside COMMIT_STATUSES_ENDPOINT.
	 */
	String COMMIT_PARAMETER_NAME = "commit";

	String VERSION_ENDPOINT = "api/v4/version";

	String PROJECT_ENDPOINT = "api/v4/projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}";

	/**
	 * Targets the members/all listing, so the returned membership can include access obtained
	 * through parent groups as well as direct project membership.
	 */
	String PROJECT_USER_ENDPOINT = "api/v4/projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/members/all/{" +
			USER_ID_PARAMETER_NAME + "}";

	String PROJECT_HOOKS_ENDPOINT = "api/v4/projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/hooks";

	String PROJECT_SINGLE_HOOK_ENDPOINT =
			"api/v4/projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/hooks/{" + HOOK_ID_PARAMETER_NAME + "}";

	String MERGE_REQUESTS_ENDPOINT =
			"api/v4/projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/merge_requests";

	String SINGLE_MERGE_REQUEST_ENDPOINT =
			"api/v4/projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/merge_requests/{" + MERGE_REQUEST_ID_PARAMETER_NAME
					+ "}";

	String MERGE_REQUEST_DISCUSSIONS_ENDPOINT =
			"api/v4/projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/merge_requests/{" + MERGE_REQUEST_ID_PARAMETER_NAME
					+ "}/discussions";

	/**
	 * Same merge request as SINGLE_MERGE_REQUEST_ENDPOINT but on the changes sub-resource, whose
	 * response carries the diffs as well.
	 */
	String SINGLE_MERGE_REQUEST_WITH_CHANGES_ENDPOINT =
			"api/v4/projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/merge_requests/{" + MERGE_REQUEST_ID_PARAMETER_NAME
					+ "}/changes";

	String MERGE_REQUEST_SINGLE_DISCUSSION_ENDPOINT =
			"api/v4/projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/merge_requests/{" + MERGE_REQUEST_ID_PARAMETER_NAME
					+ "}/discussions/{" + DISCUSSION_ID_PARAMETER_NAME + "}";

	String MERGE_REQUEST_DISCUSSION_NOTES_ENDPOINT =
			"api/v4/projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/merge_requests/{" + MERGE_REQUEST_ID_PARAMETER_NAME
					+ "}/discussions/{" + DISCUSSION_ID_PARAMETER_NAME + "}/notes";

	String MERGE_REQUEST_DISCUSSION_SINGLE_NOTE_ENDPOINT =
			"api/v4/projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/merge_requests/{" + MERGE_REQUEST_ID_PARAMETER_NAME
					+ "}/discussions/{" + DISCUSSION_ID_PARAMETER_NAME + "}/notes/{" + NOTE_ID_PARAMETER_NAME + "}";

	String MERGE_REQUEST_SINGLE_NOTE_ENDPOINT =
			"api/v4/projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/merge_requests/{" + MERGE_REQUEST_ID_PARAMETER_NAME
					+ "}/notes/{" + NOTE_ID_PARAMETER_NAME + "}";

	String PROJECTS_ENDPOINT = "api/v4/projects";

	String PROJECT_LANGUAGES_ENDPOINT = "api/v4/projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/languages";

	String BRANCHES_ENDPOINT = "api/v4/projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/repository/branches";

	String COMMIT_STATUSES_ENDPOINT = "api/v4/projects/{"
			+ REPOSITORY_PATH_PARAMETER_NAME + "}/repository/commits/{"
			+ COMMIT_PARAMETER_NAME + "}/statuses";

	String COMMITS_ENDPOINT = "api/v4/projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/repository/commits";

	String PIPELINE_ID_PARAMETER_NAME = "pipeline_id";

	/**
	 * Written with literal placeholder names instead of the constants, so renaming
	 * REPOSITORY_PATH_PARAMETER_NAME or PIPELINE_ID_PARAMETER_NAME also requires editing this
	 * string.
	 */
	String PIPELINE_ENDPOINT = "api/v4/projects/{repositoryPath}/pipelines/{pipeline_id}";

	/**
	 * Fetches the server's version information from a fixed path that takes no project argument.
	 */
	@GET(VERSION_ENDPOINT)
	GitLabVersion getVersion() throws ServiceCallException;

	/**
	 * Returns the project, including the HTTP and SSH clone URLs that the connector descriptor
	 * chooses between.
	 */
	@GET(PROJECT_ENDPOINT)
	GitLabProject getProject(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath
	) throws ServiceCallException;

	/**
	 * Lists the project's webhooks in one request with no per_page, so only the server's default
	 * first page comes back.
	 */
	@GET(PROJECT_HOOKS_ENDPOINT)
	GitLabHook[] getProjectHooks(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath
	) throws ServiceCallException;

	/**
	 * The JSON Content-Type header matches the converter's serialization of the GitLabHook body;
	 * Void means no response body is read.
	 */
	@Headers("Content-Type: application/json")
	@POST(PROJECT_HOOKS_ENDPOINT)
	Void postProjectHook(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Body GitLabHook hook
	) throws ServiceCallException;

	/**
	 * Replaces an existing hook, found by its numeric id, with the settings in the body.
	 */
	@Headers("Content-Type: application/json")
	@PUT(PROJECT_SINGLE_HOOK_ENDPOINT)
	Void updateProjectHook(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(HOOK_ID_PARAMETER_NAME) int hookId,
			@Body GitLabHook hook
	) throws ServiceCallException;

	/**
	 * Returns the merge request with the given iid {@code mergeRequestId} and for the {@code repositoryPath}
	 */
	@GET(SINGLE_MERGE_REQUEST_ENDPOINT)
	GitLabMergeRequest getMergeRequest(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId
	) throws ServiceCallException;

	/**
	 * Updates the merge request description of the merge request with the given iid {@code mergeRequestId} for the {@code repositoryPath}.
	 */
	@FormUrlEncoded
	@PUT(SINGLE_MERGE_REQUEST_ENDPOINT)
	Void updateMergeRequestDescription(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
			@Field("description") String description
	) throws ServiceCallException;

	/**
	 * Returns the open merge requests.
	 */
	@GET(MERGE_REQUESTS_ENDPOINT + "?state=opened&scope=all")
	Call<GitLabMergeRequest[]> getOpenMergeRequests(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Query(PER_PAGE_PARAMETER_NAME) int perPage
	);

	@GET
	Call<GitLabMergeRequest[]> getNextOpenMergeRequests(@Url String url);

	/** Returns the merge request with the given iid {@code mergeRequestId} for the {@code repositoryPath}, includes changes */
	@GET(SINGLE_MERGE_REQUEST_WITH_CHANGES_ENDPOINT)
	GitLabMergeRequest getMergeRequestWithChanges(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId
	) throws ServiceCallException;

	/**
	 * Returns the discussions on a single merge request.
	 */
	@GET(MERGE_REQUEST_DISCUSSIONS_ENDPOINT)
	Call<GitLabDiscussion[]> getMergeRequestDiscussions(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
			@Query(PER_PAGE_PARAMETER_NAME) int perPage
	);

	/**
	 * Follow-up page fetch for getMergeRequestDiscussions, driven by a caller-supplied URL in the
	 * same way as the other Next methods.
	 */
	@GET
	Call<GitLabDiscussion[]> getNextMergeRequestDiscussions(@Url String url);

	/**
	 * Creates a discussion in a merge request.
	 */
	@Headers("Content-Type: application/json")
	@POST(MERGE_REQUEST_DISCUSSIONS_ENDPOINT)
	GitLabDiscussion createMergeRequestDiscussion(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
			@Body GitLabNote discussion
	) throws ServiceCallException;

	/**
	 * Resolves or unresolves a discussion in a merge request.
	 */
	@PUT(MERGE_REQUEST_SINGLE_DISCUSSION_ENDPOINT)
	Void resolveMergeRequestDiscussion(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
			@Path(DISCUSSION_ID_PARAMETER_NAME) String discussionId,
			@Query("resolved") boolean resolved
	) throws ServiceCallException;

	/**
	 * Updates the text of a note in a discussion.
	 */
	@FormUrlEncoded
	@PUT(MERGE_REQUEST_DISCUSSION_SINGLE_NOTE_ENDPOINT)
	Void updateMergeRequestDiscussionNote(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
			@Path(DISCUSSION_ID_PARAMETER_NAME) String discussionId,
			@Path(NOTE_ID_PARAMETER_NAME) long noteId,
			@Field(BODY_PARAMETER_NAME) String body
	) throws ServiceCallException;

	/**
	 * Adds a note to the given discussion on a merge request.
	 */
	@FormUrlEncoded
	@POST(MERGE_REQUEST_DISCUSSION_NOTES_ENDPOINT)
	Void addNoteToDiscussion(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
			@Path(DISCUSSION_ID_PARAMETER_NAME) String discussionId,
			@Field(BODY_PARAMETER_NAME) String body
	) throws ServiceCallException;

	/**
	 * Deletes a note from a merge request.
	 */
	@DELETE(MERGE_REQUEST_SINGLE_NOTE_ENDPOINT)
	Void deleteMergeRequestNote(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
			@Path(NOTE_ID_PARAMETER_NAME) long noteId
	) throws ServiceCallException;

	/**
	 * Returns a {@link GitLabProjectUser} describing the user (represented by their {@code userId}) in relation to the
	 * project (represented by its {@code repositoryPath}). This contains the permission of this specific user for the
	 * given project.
	 */
	@GET(PROJECT_USER_ENDPOINT)
	GitLabProjectUser getProjectUser(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(USER_ID_PARAMETER_NAME) int userId
	) throws ServiceCallException;

	/**
	 * References the currently logged in user.
	 */
	@GET("api/v4/user")
	GitLabUser getUser() throws ServiceCallException;

	@GET("api/v4/projects?order_by=last_activity_at")
	Call<GitLabProject[]> getProjectsWithAccessLevel(
			@Query(MIN_ACCESS_LEVEL_PARAMETER_NAME) int minAccessLevel,
			@Query(PER_PAGE_PARAMETER_NAME) int perPage
	);

	/**
	 * Continues the project listing from a full page URL supplied by the caller.
	 */
	@GET
	Call<GitLabProject[]> getNextProjectsWithAccessLevel(@Url String url);

	/**
	 * Returns the repository's language breakdown as GitLab reports it in one unpaged response.
	 */
	@GET(PROJECT_LANGUAGES_ENDPOINT)
	GitlabProjectLanguages getLanguagesForProject(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath
	) throws ServiceCallException;

	/**
	 * Returns the first page of branches in the repository.
	 */
	@GET(BRANCHES_ENDPOINT)
	Call<GitLabBranch[]> getBranches(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Query(PER_PAGE_PARAMETER_NAME) int perPage
	);

	/**
	 * Retrieves later branch pages after getBranches, using an absolute URL supplied by the
	 * caller.
	 */
	@GET
	Call<GitLabBranch[]> getNextBranches(@Url String url);

	/**
	 * Returns the GitLab statuses for a given commit.
	 */
	@GET(COMMIT_STATUSES_ENDPOINT)
	Call<GitLabCommitStatus[]> getCommitStatuses(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(COMMIT_PARAMETER_NAME) String commit,
			@Query(PER_PAGE_PARAMETER_NAME) int perPage
	);

	/**
	 * Returns a filtered GitLab commit list for the given repository.
	 *
	 * @return An array containing one GitLab commit object for each commit on the given branch.
	 */
	@GET(COMMITS_ENDPOINT)
	GitLabCommit[] getCommits(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Query(BRANCH_PARAMETER_NAME) String branchName
	) throws ServiceCallException;

	/**
	 * Reads later pages of getCommitStatuses; the URL must be complete because no path or query
	 * values are added to it.
	 */
	@GET
	Call<GitLabCommitStatus[]> getNextCommitStatuses(@Url String url);

	/** Retries all jobs of the given pipeline. */
	@TestOnly
	@POST(PIPELINE_ENDPOINT + "/retry")
	Call<Void> retryAllJobsForPipeline(@Path(REPOSITORY_PATH_PARAMETER_NAME) int repositoryPath,
									   @Path(PIPELINE_ID_PARAMETER_NAME) int pipelineId);

	/** Cancels all jobs of the given pipeline. */
	@TestOnly
	@POST(PIPELINE_ENDPOINT + "/cancel")
	Call<Void> cancelAllJobsForPipeline(@Path(REPOSITORY_PATH_PARAMETER_NAME) int repositoryPath,
										@Path(PIPELINE_ID_PARAMETER_NAME) int pipelineId);
}
