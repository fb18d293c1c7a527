package com.melnevo.core.authenticate.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.client.IGitHubAppApi;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.dto.InstallationRepositories;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.rest.client.HttpPaginationUtils;
import com.melnevo.core.rest.client.Retrofit;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Client for the endpoints of a GitHub App as the repository and issue connectors use it: like
 * {@link com.melnevo.core.authenticate.github.client.GitHubAppClient} (to which the app endpoints and the installation
 * tokens are delegated), but returns the repositories of an installation as {@link InstallationRepositories}.
 */
public class GitHubAppClient {

	/** Page size for paginated requests (the maximum GitHub allows). */
	private static final int PAGE_SIZE = 100;

	/** The client for the app endpoints and installation tokens. */
	private final com.melnevo.core.authenticate.github.client.GitHubAppClient appClient;

	/** The Retrofit proxy for the installation endpoints (authenticated with the installation token per request). */
	private final IGitHubAppApi installationApi;

	/**
	 * Constructor.
	 *
	 * @param applicationDescription the app (id, private key, server)
	 * @param accessTokenIndex       cache of the installation tokens
	 * @param interactionLogger      all communication with the server is logged to it
	 */
	public GitHubAppClient(GitHubApplicationDescription applicationDescription, AccessTokenIndex accessTokenIndex,
			Logger interactionLogger) {
		this.appClient = new com.melnevo.core.authenticate.github.client.GitHubAppClient(applicationDescription,
				accessTokenIndex, interactionLogger);
		this.installationApi = Retrofit.builder(applicationDescription.getApiServer()).withNoAuthentication()
				.withInteractionLogger(interactionLogger).create(IGitHubAppApi.class);
	}

	/** Returns all installations of the app. */
	public List<Installation> getAllInstallations() throws ServiceCallException {
		return appClient.getAllInstallations();
	}

	/** Returns a valid token for the given installation, cached until shortly before it expires. */
	public String getOrCreateInstallationToken(long installationId) throws ServiceCallException, StorageException {
		return appClient.getOrCreateInstallationToken(installationId);
	}

	/** Returns all repositories the given installation can access (GET /installation/repositories). */
	public InstallationRepositories getInstallationRepositories(long installationId)
			throws ServiceCallException, StorageException {
		String authorization = Retrofit.BEARER_AUTHENTICATION_PREFIX + " "
				+ getOrCreateInstallationToken(installationId);
		List<InstallationRepository> repositories = HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> installationApi.getInstallationRepositoriesAsInstallationRepositories(authorization, PAGE_SIZE),
				url -> installationApi.getInstallationRepositoriesAsInstallationRepositoriesFromNextPage(authorization,
						url),
				InstallationRepositories::getRepositories);
		InstallationRepositories result = new InstallationRepositories();
		result.addAll(repositories);
		return result;
	}

	/** Returns the ID of the app. */
	public String getApplicationId() {
		return appClient.getApplicationId();
	}

	/** Returns the URL of the GitHub server of the app. */
	public String getApplicationDescriptionServerUrl() {
		return appClient.getApplicationDescriptionServerUrl();
	}
}
