package com.melnevo.index.repository.git.github.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubClientBase;
import com.melnevo.core.authenticate.github.dto.GitHubRepository;
import com.melnevo.core.rest.client.HttpPaginationUtils;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.GitHubBranch;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * GitHub client to repository endpoints.
 */
public class GitHubRepositoriesClient extends GitHubClientBase<IGitHubRepositoriesApi> {


	/**
	 * Only the API server of the application description is used; the token and optional logger go
	 * to the base client.
	 */
	public GitHubRepositoriesClient(GitHubApplicationDescription applicationDescription, String accessToken,
									@Nullable Logger interactionLogger) {
		super(applicationDescription.getApiServer(), accessToken, interactionLogger, IGitHubRepositoriesApi.class);
	}

	/**
	 * Uses GET /repos/{owner}/{repo}/languages and includes a short name of every language used in the repository.
	 */
	public Map<String, Long> getRepositoryLanguages(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		// The map goes from language name to a Long count, passed on unchanged as GitHub returns
		// it.
		return gitHubApi.getRepositoryLanguages(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo());
	}

	/**
	 * Uses GET /repos/{owner}/{repo} and includes information about the repository.
	 */
	public GitHubRepository getRepository(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		return gitHubApi.getRepository(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo());
	}

	/**
	 * Fetches the basic information of all repository branches using github following
	 * GET /repos/:owner/:repo/branches
	 */
	public List<GitHubBranch> listAllBranches(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		// Passing null for the protection filter leaves the protected parameter out of the query,
		// so protected and unprotected branches are both listed; pages of 100 are followed through
		// the Link header.
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitHubApi.getBranches(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), null, 100),
				gitHubApi::getBranchesFromNextPage
		);
	}
}
