package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.issues.gitlab.client.model.GitLabUser;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommitStatus;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabHook;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;
import com.melnevo.index.repository.git.gitlab.data.GitLabProjectUser;
import com.melnevo.index.repository.git.gitlab.data.GitLabVersion;
import com.melnevo.index.repository.git.gitlab.data.GitlabProjectLanguages;

import java.util.List;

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

/** Retrofit API for the GitLab REST API. */
public interface IGitLabApi extends IRetrofitApi {

	/** Base path for the GitLab REST API v4. */
	String REST_API_BASE_PATH = "api/v4/";

	/**
	 * Query parameter name for page size on the paginated GitLab list endpoints.
	 */
	String PER_PAGE_PARAMETER_NAME = "per_page";
	/**
	 * Path values are URL-encoded by Retrofit by default, so a "group/project" path is sent as one
	 * segment. This matches what GitLab expects for project ids given as paths.
	 */
	String REPO_PARAMETER_NAME = "repositoryName";
	String USER_ID_PARAMETER_NAME = "userId";
	String HOOK_ID_PARAMETER_NAME = "hookId";
	String MERGE_REQUEST_ID_PARAMETER_NAME = "mergeRequestId";
	String DISCUSSION_ID_PARAMETER_NAME = "discussionId";
	String NOTE_ID_PARAMETER_NAME = "noteId";
	String BODY_PARAMETER_NAME = "body";
	/**
	 * GitLab expects the numeric access level, not the enum name.
	 */
	String MIN_ACCESS_LEVEL_PARAMETER_NAME = "min_access_level";
	String COMMIT_PARAMETER_NAME = "commit";

	/**
	 * All endpoints are relative to the client's base URL, which must be the GitLab root, not the
	 * API root.
	 */
	String VERSION_ENDPOINT = REST_API_BASE_PATH + "version";
	String PROJECT_ENDPOINT = REST_API_BASE_PATH + "projects/{repositoryName}";
	String PROJECT_USER_ENDPOINT = REST_API_BASE_PATH + "projects/{repositoryName}/members/all/{userId}";
	String PROJECT_HOOKS_ENDPOINT = REST_API_BASE_PATH + "projects/{repositoryName}/hooks";
	String PROJECT_SINGLE_HOOK_ENDPOINT = REST_API_BASE_PATH + "projects/{repositoryName}/hooks/{hookId}";
	String MERGE_REQUESTS_ENDPOINT = REST_API_BASE_PATH + "projects/{repositoryName}/merge_requests";
	String SINGLE_MERGE_REQUEST_ENDPOINT = MERGE_REQUESTS_ENDPOINT + "/{mergeRequestId}";
	String MERGE_REQUEST_DISCUSSIONS_ENDPOINT = SINGLE_MERGE_REQUEST_ENDPOINT + "/discussions";
	String SINGLE_MERGE_REQUEST_WITH_CHANGES_ENDPOINT = SINGLE_MERGE_REQUEST_ENDPOINT + "/changes";
	String MERGE_REQUEST_SINGLE_DISCUSSION_ENDPOINT = SINGLE_MERGE_REQUEST_ENDPOINT + "/discussions/{discussionId}";
	String MERGE_REQUEST_DISCUSSION_NOTES_ENDPOINT = MERGE_REQUEST_SINGLE_DISCUSSION_ENDPOINT + "/notes";
	String MERGE_REQUEST_DISCUSSION_SINGLE_NOTE_ENDPOINT = MERGE_REQUEST_DISCUSSION_NOTES_ENDPOINT + "/{noteId}";
	String MERGE_REQUEST_SINGLE_NOTE_ENDPOINT = SINGLE_MERGE_REQUEST_ENDPOINT + "/notes/{noteId}";
	String PROJECTS_ENDPOINT = REST_API_BASE_PATH + "projects";
	String PROJECT_LANGUAGES_ENDPOINT = PROJECT_ENDPOINT + "/languages";
	String COMMIT_STATUSES_ENDPOINT = REST_API_BASE_PATH + "projects/{repositoryName}/repository/commits/{commit}/statuses";

	/** Returns the version of the GitLab API. */
	@GET(VERSION_ENDPOINT)
	GitLabVersion getVersion() throws ServiceCallException;

	/** Returns the project specified by the given repository name. */
	@GET(PROJECT_ENDPOINT)
	GitLabProject getProject(@Path(REPO_PARAMETER_NAME) String repositoryName) throws ServiceCallException;

	/** Returns the web hooks for a given repository name. */
	@GET(PROJECT_HOOKS_ENDPOINT)
	GitLabHook[] getProjectHooks(@Path(REPO_PARAMETER_NAME) String repositoryName) throws ServiceCallException;

	/** Creates a web hook for a given repository name. */
	@Headers("Content-Type: application/json")
	@POST(PROJECT_HOOKS_ENDPOINT)
	Void postProjectHook(@Path(REPO_PARAMETER_NAME) String repositoryName, @Body GitLabHook hook)
			throws ServiceCallException;

	/** Updates the web hook specified by the given repository name and hook ID. */
	@Headers("Content-Type: application/json")
	@PUT(PROJECT_SINGLE_HOOK_ENDPOINT)
	Void updateProjectHook(@Path(REPO_PARAMETER_NAME) String repositoryName, @Path(HOOK_ID_PARAMETER_NAME) int hookId,
						   @Body GitLabHook hook) throws ServiceCallException;

	/** Returns the merge request specified by the given repository name and merge request ID. */
	@GET(SINGLE_MERGE_REQUEST_ENDPOINT)
	GitLabMergeRequest getMergeRequest(@Path(REPO_PARAMETER_NAME) String repositoryName,
									   @Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId)
			throws ServiceCallException;

	/** Updates the description of the merge request specified by the given repository name and merge request ID. */
	@FormUrlEncoded
	@PUT(SINGLE_MERGE_REQUEST_ENDPOINT)
	Void updateMergeRequestDescription(@Path(REPO_PARAMETER_NAME) String repositoryName,
									   @Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
									   @Field(value = "description", encoded = false) String description)
			throws ServiceCallException;

	/** Returns the open merge requests of the given repository. */
	@GET(MERGE_REQUESTS_ENDPOINT + "?state=opened&scope=all")
	Call<GitLabMergeRequest[]> getOpenMergeRequests(@Path(REPO_PARAMETER_NAME) String repositoryName,
													@Query(PER_PAGE_PARAMETER_NAME) int perPage);

	/** Get the "next" page of open merge requests, using the provided absolute URL. */
	@GET
	Call<GitLabMergeRequest[]> getNextOpenMergeRequests(@Url String url);

	/** Get the diffs of a specific merge request. */
	@GET(SINGLE_MERGE_REQUEST_WITH_CHANGES_ENDPOINT)
	GitLabMergeRequest getMergeRequestWithChanges(@Path(REPO_PARAMETER_NAME) String repositoryName,
												  @Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId)
			throws ServiceCallException;

	/** Returns the discussions specified by the given repository name and merge request ID. */
	@GET(MERGE_REQUEST_DISCUSSIONS_ENDPOINT)
	Call<GitLabDiscussion[]> getMergeRequestDiscussions(@Path(REPO_PARAMETER_NAME) String repositoryName,
														@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
														@Query(PER_PAGE_PARAMETER_NAME) int perPage);

	/** Get the "next" page of discussions for a single merge request, using the provided absolute URL. */
	@GET
	Call<GitLabDiscussion[]> getNextMergeRequestDiscussions(@Url String url);

	/** Creates a merge request discussion specified by the given repository name and merge request ID. */
	@Headers("Content-Type: application/json")
	@POST(MERGE_REQUEST_DISCUSSIONS_ENDPOINT)
	GitLabDiscussion createMergeRequestDiscussion(@Path(REPO_PARAMETER_NAME) String repositoryName,
												  @Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
												  @Body GitLabNote note) throws ServiceCallException;

	/** Sets the resolved state of the existing discussion specified by its ID. */
	@PUT(MERGE_REQUEST_SINGLE_DISCUSSION_ENDPOINT)
	Void resolveMergeRequestDiscussion(@Path(REPO_PARAMETER_NAME) String repositoryName,
									   @Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
									   @Path(DISCUSSION_ID_PARAMETER_NAME) String discussionId,
									   @Query("resolved") boolean resolved) throws ServiceCallException;

	/**
	 * Edits the text of a single note inside a discussion. The body is form-encoded by Retrofit
	 * because encoded is false.
	 */
	@FormUrlEncoded
	@PUT(MERGE_REQUEST_DISCUSSION_SINGLE_NOTE_ENDPOINT)
	Void updateMergeRequestDiscussionNote(@Path(REPO_PARAMETER_NAME) String repositoryName,
										  @Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
										  @Path(DISCUSSION_ID_PARAMETER_NAME) String discussionId,
										  @Path(NOTE_ID_PARAMETER_NAME) long noteId,
										  @Field(value = BODY_PARAMETER_NAME, encoded = false) String body) throws ServiceCallException;

	/**
	 * Appends a reply note to an existing discussion; the discussion's resolved state is not
	 * changed here.
	 */
	@FormUrlEncoded
	@POST(MERGE_REQUEST_DISCUSSION_NOTES_ENDPOINT)
	Void addNoteToDiscussion(@Path(REPO_PARAMETER_NAME) String repositoryName,
							 @Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
							 @Path(DISCUSSION_ID_PARAMETER_NAME) String discussionId,
							 @Field(value = BODY_PARAMETER_NAME, encoded = false) String body) throws ServiceCallException;

	/**
	 * Uses the merge-request-level notes path, not the discussion path. A note is addressed only
	 * by merge request and note id.
	 */
	@DELETE(MERGE_REQUEST_SINGLE_NOTE_ENDPOINT)
	Void deleteMergeRequestNote(@Path(REPO_PARAMETER_NAME) String repositoryName,
								@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
								@Path(NOTE_ID_PARAMETER_NAME) long noteId) throws ServiceCallException;

	/**
	 * Uses GitLab's "members/all" listing, which also returns members who inherit access from
	 * parent groups.
	 */
	@GET(PROJECT_USER_ENDPOINT)
	GitLabProjectUser getProjectUser(@Path(REPO_PARAMETER_NAME) String repositoryName,
									 @Path(USER_ID_PARAMETER_NAME) long userId) throws ServiceCallException;

	/**
	 * Returns the user the API token belongs to.
	 */
	@GET(REST_API_BASE_PATH + "user")
	GitLabUser getUser() throws ServiceCallException;

	/**
	 * Returns all projects accessible by the current user in which the current user has at least the given access
	 * level, ordered by last activity.
	 */
	@GET(PROJECTS_ENDPOINT + "?order_by=last_activity_at")
	List<GitLabProject> getProjectsWithAccessLevel(@Query(MIN_ACCESS_LEVEL_PARAMETER_NAME) int minAccessLevel)
			throws ServiceCallException;

	/** Returns the percentage-based languages used in a GitLab project. */
	@GET(PROJECT_LANGUAGES_ENDPOINT)
	GitlabProjectLanguages getLanguagesForProject(@Path(REPO_PARAMETER_NAME) String repository)
			throws ServiceCallException;

	/** Returns the statuses of the given commit. */
	@GET(COMMIT_STATUSES_ENDPOINT)
	Call<GitLabCommitStatus[]> getCommitStatuses(@Path(REPO_PARAMETER_NAME) String repository,
												 @Path(COMMIT_PARAMETER_NAME) String commit,
												 @Query(PER_PAGE_PARAMETER_NAME) int perPage);

	/** Gets the "next" page of commit statuses, using the provided absolute URL. */
	@GET
	Call<GitLabCommitStatus[]> getNextCommitStatuses(@Url String url);
}
