package com.melnevo.index.issues.jira.client;

import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.issues.jira.FieldDetails;
import com.melnevo.index.issues.jira.model.JiraPermission;
import com.melnevo.index.issues.jira.model.JiraProject;
import com.melnevo.index.issues.jira.model.JiraServerInfo;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/** High level view of RESTful API calls to download JIRA issues. */
public interface IJiraApi extends IRetrofitApi {

	/**
	 * All paths are relative to the base URL given to Retrofit and use version 2 of the Jira REST
	 * API.
	 */
	String REST_API_BASE_PATH = "rest/api/2";
	String ISSUE_BASE_PATH = REST_API_BASE_PATH + "/issue";
	String FIELDS_BASE_PATH = REST_API_BASE_PATH + "/field";

	String PROJECT_BASE_PATH = REST_API_BASE_PATH + "/project";

	String MY_PERMISSIONS_BASE_PATH = REST_API_BASE_PATH + "/mypermissions";
	String SEARCH_BASE_PATH = REST_API_BASE_PATH + "/search";
	String SERVER_INFO_BASE_PATH = REST_API_BASE_PATH + "/serverInfo";

	/** Name of the projectKey parameter used in the api */
	String PROJECT_KEY_PARAMETER_NAME = "projectKey";
	/** Name of the permissions parameter used in the api */
	String PERMISSIONS_PARAMETER_NAME = "permissions";
	/** Name of the fields parameter used in the api */
	String FIELDS_PARAMETER_NAME = "fields";
	/** Name of the jql parameter used in the api */
	String JQL_QUERY_PARAMETER_NAME = "jql";

	/** Gets the details of all fields. */
	@GET(FIELDS_BASE_PATH)
	Call<FieldDetails[]> getFieldDetails();

	/** Gets permissions of the current user for the selected project. */
	@GET(MY_PERMISSIONS_BASE_PATH)
	Call<Map<String, Map<String, JiraPermission>>> getPermissions(
			@Query(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Query(PERMISSIONS_PARAMETER_NAME) String permissions
	);

	/**
	 * Returns every project visible to the user; the name refers to how the result is keyed by
	 * JiraClient, not to a filter.
	 */
	@GET(PROJECT_BASE_PATH)
	Call<List<JiraProject>> getProjectsByKey();

	/** Gets a page of JIRA issues in JSON form matching the given JQL query. */
	@GET(SEARCH_BASE_PATH)
	Call<ResponseBody> getIssues(@Query(JQL_QUERY_PARAMETER_NAME) String jql, @Query("startAt") int startAt,
			@Query("maxResults") int maxResults, @Query("expand") String expand,
			@Query(FIELDS_PARAMETER_NAME) String fields);

	/** Gets the server info, which tells the deployment type of the instance. */
	@GET(SERVER_INFO_BASE_PATH)
	Call<JiraServerInfo> getServerInfo();

	/** Gets a single JIRA issue in JSON form. */
	@GET(ISSUE_BASE_PATH + "/{id}")
	Call<ResponseBody> getIssueJson(@Path("id") String issueId);
	
	/** Update the given issue with the given IssueJson */
	@PUT(ISSUE_BASE_PATH + "/{id}")
	Call<Void> putIssue(@Path("id") String issueId, @QueryMap Map<String, String> queryParams, @Body RequestBody body);
}
