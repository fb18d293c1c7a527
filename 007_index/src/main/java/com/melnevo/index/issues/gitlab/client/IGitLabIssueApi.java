package com.melnevo.index.issues.gitlab.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.issues.gitlab.client.model.GitLabIssue;
import com.melnevo.index.issues.gitlab.client.model.GitLabIssueStateEvent;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.jetbrains.annotations.TestOnly;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Interface for accessing GitLab's API HTTP endpoints related to Issues.
 */
public interface IGitLabIssueApi extends IRetrofitApi {

	/**
	 * Relative path with no leading slash, so it resolves against the base URL given to the
	 * client; that URL should end with a slash for the path to be appended rather than replace its
	 * last segment.
	 */
	String REST_API_BASE_PATH = "api/v4/";

	String PROJECT_PARAMETER_NAME = "projectIdOrPath";
	String PROJECT_ENDPOINT = REST_API_BASE_PATH + "projects/{" + PROJECT_PARAMETER_NAME + "}";
	String LIST_PROJECT_ISSUES_ENDPOINT = PROJECT_ENDPOINT + "/issues";

	String ISSUE_ID_PARAMETER_NAME = "issueId";
	/**
	 * The path segment is the per-project IID, not the global issue id.
	 */
	String ISSUE_ENDPOINT = LIST_PROJECT_ISSUES_ENDPOINT + "/{" + ISSUE_ID_PARAMETER_NAME + "}";
	String LIST_ISSUE_STATE_EVENTS_ENDPOINT = ISSUE_ENDPOINT + "/resource_state_events";

	/**
	 * Returns all issues of a project that have at least one of the given labels. If no labels are given, all issues
	 * are returned. See {@link GitLabIssueClient#getIssues(String, Collection, Instant)} for a more detailed
	 * explanation of the parameters.
	 */
	@GET(LIST_PROJECT_ISSUES_ENDPOINT + "?order_by=updated_at&sort=asc&state=all&with_labels_details=false")
	Call<List<GitLabIssue>> getProjectIssues(@Path(PROJECT_PARAMETER_NAME) String projectIdOrPath,
			@Query("labels") Collection<String> labels, @Query("updated_after") @Nullable Instant updatedAfter);

	/**
	 * Creates a new issue with the given title in the given project. You likely do not need to use this method outside
	 * a test.
	 */
	@TestOnly
	@POST(LIST_PROJECT_ISSUES_ENDPOINT)
	Void createProjectIssue(@Path(PROJECT_PARAMETER_NAME) String projectIdOrPath,
			@Query("title") String issueTitle) throws ServiceCallException;

	/**
	 * Deletes the given issue from the given project. You likely do not need to use this method outside a test.
	 */
	@TestOnly
	@DELETE(ISSUE_ENDPOINT)
	Void deleteProjectIssue(@Path(PROJECT_PARAMETER_NAME) String projectIdOrPath,
			@Path(ISSUE_ID_PARAMETER_NAME) Integer issueIid) throws ServiceCallException;

	/** Retrieves the next page of issues via the given URL directly. Used for result pagination. */
	@GET
	Call<List<GitLabIssue>> getNextProjectIssues(@Url String nextPageUrl);

	/**
	 * Returns all state change events of an issue (the last event is reflected in the respective issue).
	 * <p>
	 * {@link GitLabIssueClient#getStateChangeEvents} wraps this call and handles the pagination.
	 */
	@GET(LIST_ISSUE_STATE_EVENTS_ENDPOINT)
	Call<List<GitLabIssueStateEvent>> getIssueStateEvents(@Path(PROJECT_PARAMETER_NAME) String projectIdOrPath,
			@Path(ISSUE_ID_PARAMETER_NAME) long issueId);

	/** Retrieves the next page of state change events via the given URL directly. Used for result pagination. */
	@GET
	Call<List<GitLabIssueStateEvent>> getNextIssueStateEvents(@Url String nextPageUrl);
}
