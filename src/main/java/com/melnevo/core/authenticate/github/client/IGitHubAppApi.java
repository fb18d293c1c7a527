package com.melnevo.core.authenticate.github.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.dto.App;
import com.melnevo.core.authenticate.github.dto.GitHubRepository;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.dto.InstallationRepositories;
import com.melnevo.core.authenticate.github.dto.InstallationToken;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit declarations of the GitHub App endpoints used by {@link GitHubAppClient}. The app endpoints are
 * authenticated with the JWT of the app; the installation endpoints take the installation token as explicit
 * authorization header.
 */
public interface IGitHubAppApi extends IRetrofitApi {

	/** GET /app: the app the JWT belongs to. */
	@GET("app")
	@Headers("Accept: application/vnd.github+json")
	App getApp() throws ServiceCallException;

	/** GET /app/installations: the first page of the installations of the app. */
	@GET("app/installations")
	@Headers("Accept: application/vnd.github+json")
	Call<Installation[]> getInstallations(@Query("per_page") int pageSize);

	/** Follows the next-page URL from the Link header of {@link #getInstallations(int)}. */
	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<Installation[]> getInstallationsFromNextPage(@Url String url);

	/** POST /app/installations/{installation_id}/access_tokens: creates a token for the installation. */
	@POST("app/installations/{installationId}/access_tokens")
	@Headers("Accept: application/vnd.github+json")
	InstallationToken createInstallationToken(@Path("installationId") long installationId)
			throws ServiceCallException;

	/** GET /installation/repositories: the first page of the repositories the installation can access. */
	@GET("installation/repositories")
	@Headers("Accept: application/vnd.github+json")
	Call<RepositoriesPage> getInstallationRepositories(@Header("Authorization") String authorization,
			@Query("per_page") int pageSize);

	/** Follows the next-page URL from the Link header of {@link #getInstallationRepositories(String, int)}. */
	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<RepositoriesPage> getInstallationRepositoriesFromNextPage(@Header("Authorization") String authorization,
			@Url String url);

	/**
	 * Like {@link #getInstallationRepositories(String, int)}, but reads the repositories as
	 * {@link InstallationRepositories}.
	 */
	@GET("installation/repositories")
	@Headers("Accept: application/vnd.github+json")
	Call<InstallationRepositories> getInstallationRepositoriesAsInstallationRepositories(
			@Header("Authorization") String authorization, @Query("per_page") int pageSize);

	/**
	 * Follows the next-page URL from the Link header of
	 * {@link #getInstallationRepositoriesAsInstallationRepositories(String, int)}.
	 */
	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<InstallationRepositories> getInstallationRepositoriesAsInstallationRepositoriesFromNextPage(
			@Header("Authorization") String authorization, @Url String url);

	/** One page of the repositories of an installation. */
	record RepositoriesPage(@JsonProperty("repositories") List<GitHubRepository> repositories) {
	}
}
