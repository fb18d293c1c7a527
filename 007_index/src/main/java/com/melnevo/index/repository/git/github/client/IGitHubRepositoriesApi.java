/*
 * Declares the Retrofit endpoints behind the repositories client: repository details, the language
 * breakdown and the branch list. The branch list is paged through a first-page call and a full-URL
 * next-page call.
 */
package com.melnevo.index.repository.git.github.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.dto.GitHubRepository;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.github.data.GitHubBranch;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface IGitHubRepositoriesApi extends IRetrofitApi {

	String REPOSITORY_LANGUAGES_ENDPOINT = "repos/{owner}/{repo}/languages";
	String BRANCHES_ENDPOINT = "repos/{owner}/{repo}/branches";

	/**
	 * GitHub maps each language name to the bytes of code written in it, hence the Long values.
	 */
	@GET(REPOSITORY_LANGUAGES_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	Map<String, Long> getRepositoryLanguages(@Path("owner") String owner, @Path("repo") String repo) throws ServiceCallException;

	@GET("repos/{owner}/{repo}")
	@Headers("Accept: application/vnd.github+json")
	GitHubRepository getRepository(@Path("owner") String owner, @Path("repo") String repo) throws ServiceCallException;

	/**
	 * branchProtection is a nullable Boolean. The client passes null, which Retrofit leaves out of
	 * the query, so the protected filter is not applied.
	 */
	@GET(BRANCHES_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubBranch[]> getBranches(@Path("owner") String owner, @Path("repo") String repo, @Query("protected") Boolean branchProtection, @Query("per_page") int pageSize);

	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubBranch[]> getBranchesFromNextPage(@Url String url);
}
