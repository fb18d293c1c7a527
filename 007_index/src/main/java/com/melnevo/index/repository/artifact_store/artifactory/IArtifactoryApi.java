package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit API for Artifactory.
 */
public interface IArtifactoryApi extends IRetrofitApi {

	/** Relative path to REST API endpoints. */
	String REST_API_BASE_PATH = "api/";

	/** Name of the path parameter holding the repository. */
	String REPOSITORY_PARAMETER_NAME = "repository";

	/** The path within a repository to a file or folder. */
	String PATH_PARAMETER_NAME = "path";

	/**
	 * The endpoint for listing a file or folder.
	 */
	String ENTRIES_ENDPOINT = "{" + REPOSITORY_PARAMETER_NAME + "}/{" + PATH_PARAMETER_NAME + "}";

	/** The endpoint for AQL search. */
	String AQL_SEARCH_ENDPOINT = REST_API_BASE_PATH + "search/aql";

	/**
	 * Can be used to get a list of all repositories.
	 */
	@GET(REST_API_BASE_PATH + "repositories")
	SimpleArtifactStoreClientBase.RepositoryData[] getRepositories() throws ServiceCallException;

	/**
	 * Returns the results of listing all items within a path in a certain repository. The path will either correspond to the path of single file or
	 * folder.
	 */
	@GET(ENTRIES_ENDPOINT)
	ResponseBody getEntriesForPath(
			@Path(REPOSITORY_PARAMETER_NAME) String repositoryPath, @Path(value = PATH_PARAMETER_NAME, encoded = true) String path) throws ServiceCallException;

	/**
	 * Can be used to perform an AQL search request.
	 */
	@Headers("Content-Type: text/plain")
	@POST(AQL_SEARCH_ENDPOINT)
	SimpleArtifactStoreClientBase.ItemQueryResultData searchItems(@Body RequestBody requestBody) throws ServiceCallException;

}
