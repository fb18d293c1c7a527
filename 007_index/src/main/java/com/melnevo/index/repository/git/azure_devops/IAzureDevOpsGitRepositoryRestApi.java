package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitRepositoryDto;

import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Retrofit declarations for Azure DevOps Git repository REST endpoints.
 */
public interface IAzureDevOpsGitRepositoryRestApi extends IRetrofitApi {

	/**
	 * Get one repository by repository id
	 *
	 * @param repositoryId
	 *            The repository ID.
	 */
	@GET("_apis/git/repositories/{repositoryId}?api-version=5.0")
	AzureDevOpsGitRepositoryDto getRepository(@Path("repositoryId") String repositoryId)
			throws ServiceCallException;

}
