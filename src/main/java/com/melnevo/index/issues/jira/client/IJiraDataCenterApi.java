package com.melnevo.index.issues.jira.client;

import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.issues.jira.model.JiraProject;

import java.util.List;

import okhttp3.ResponseBody;

import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** The calls of the Jira Server and Data Center REST API (version 2) that fetch projects and issues. */
public interface IJiraDataCenterApi extends IRetrofitApi {

	/** All paths are relative to the base URL given to Retrofit. */
	String REST_API_BASE_PATH = "rest/api/2";

	/** Gets all projects visible to the user. */
	@GET(REST_API_BASE_PATH + "/project")
	Call<List<JiraProject>> getProjects();

	/**
	 * Gets a page of the issues matching the given JQL query in JSON form (an object with "total" and the "issues"
	 * array), starting at the given index, with the given expansions and fields.
	 */
	@GET(REST_API_BASE_PATH + "/search")
	Call<ResponseBody> getIssues(@Query("jql") String jql, @Query("startAt") int startAt,
			@Query("maxResults") int maxResults, @Query("expand") @Nullable String expand,
			@Query("fields") String fields);
}
