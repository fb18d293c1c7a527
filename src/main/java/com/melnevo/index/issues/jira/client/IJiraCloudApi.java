package com.melnevo.index.issues.jira.client;

import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.issues.jira.model.JiraBulkFetchIssuesRequestBody;
import com.melnevo.index.issues.jira.model.JiraIssueIdSearchResponse;
import com.melnevo.index.issues.jira.model.JiraProjectSearchResponse;

import okhttp3.ResponseBody;

import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/** The calls of the Jira Cloud REST API (version 3) that fetch projects and issues. */
public interface IJiraCloudApi extends IRetrofitApi {

	/** All paths are relative to the base URL given to Retrofit. */
	String REST_API_BASE_PATH = "rest/api/3";

	/** Gets the first page of the projects visible to the user. */
	@GET(REST_API_BASE_PATH + "/project/search")
	Call<JiraProjectSearchResponse> searchProjects(@Query("maxResults") int maxResults);

	/** Gets a further page of projects, given by the full URL of the "nextPage" of the previous page. */
	@GET
	Call<JiraProjectSearchResponse> searchProjectsFromNextPage(@Url String nextPageUrl);

	/**
	 * Gets a page of the ids of the issues matching the given JQL query; the first page without a token, each
	 * further one with the "nextPageToken" of the previous page.
	 */
	@GET(REST_API_BASE_PATH + "/search/jql")
	Call<JiraIssueIdSearchResponse> searchIssueIds(@Query("jql") String jql, @Query("maxResults") int maxResults,
			@Query("nextPageToken") @Nullable String nextPageToken);

	/** Gets the issues of the given ids or keys in JSON form (an object with the "issues" array). */
	@POST(REST_API_BASE_PATH + "/issue/bulkfetch")
	Call<ResponseBody> bulkFetchIssues(@Body JiraBulkFetchIssuesRequestBody body);
}
