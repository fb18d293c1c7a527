/*
 * Offers two GET endpoints over the GitHub Apps configured on the server. One returns the apps'
 * distinct server URLs. The other returns "owner/name" for every repository reachable through one
 * app's installations. That listing first synchronises the global installation index with GitHub,
 * then reads the app's installation ids from the index and asks GitHub for each installation's
 * repositories. A suspended or deleted installation yields one marker string instead, so the
 * result can mix repository paths and markers.
 */
package com.melnevo.service.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.GitHubAppClient;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.index.repository.git.github.GitHubClientHelper;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/github")
public class GitHubAppInstallationsService extends GitHubServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(summary = "Collect URLs of all installed GitHub Apps.",
			   description = "Returns URLs by setup GitHub Apps.",
			   tags = {"Repositories"})
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Path("urls")
	public String[] getGitHubAppUrls() throws StorageException {
		// Several apps may share one server, so URLs are deduplicated with distinct, which keeps
		// the first-seen order.
		return getGitHubApplicationDescriptions().stream().map(app -> app.serverUrl).distinct().toArray(String[]::new);
	}

	@GET
	@Operation(summary = "Get Repositories the GitHub App has Access to",
			   description = "Returns list of repositories of the installed GitHub App.",
			   tags = {"Repositories"})
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Path("repositories")
	public String[] getGitHubAppInstallationRepositories(@QueryParam("appId") String appId)
			throws StorageException, ServiceCallException {
		GitHubInstallationIndex gitHubInstallationIndex = openGlobalIndex(GitHubInstallationIndex.class);
		// Throws StorageException when no configured app has this id, before any call to GitHub.
		GitHubAppClient githubAppClient = getGithubAppClient(appId);
		// Runs before the installation ids are read, so the lookup below sees the state just
		// fetched from GitHub.
		GitHubClientHelper.performFullSynchronisationWithClient(gitHubInstallationIndex, githubAppClient, LOGGER);

		// appId is parsed as a long here; a non-numeric id that matched a configured app above
		// fails with NumberFormatException.
		Set<Long> installationIds = gitHubInstallationIndex.getInstallationIdsForAppId(Long.parseLong(appId));
		List<String> repositoryNames = new ArrayList<>();
		// Repositories of all installations are concatenated. Any error other than suspension or
		// deletion ends the whole request.
		for (long installationId : installationIds) {
			repositoryNames.addAll(
					getRepositoriesForInstallation(installationId, appId, githubAppClient, gitHubInstallationIndex));
		}
		return repositoryNames.toArray(String[]::new);

	}

	private static List<String> getRepositoriesForInstallation(long installationId, String appId,
			GitHubAppClient githubAppClient, GitHubInstallationIndex gitHubInstallationIndex)
			throws ServiceCallException, StorageException {
		try {
			List<InstallationRepository> repositories = githubAppClient.getInstallationRepositories(installationId)
					.getRepositories();
			return CollectionUtils.map(repositories,
					repository -> repository.getOwner() + "/" + repository.getName());
		} catch (ServiceCallException e) {
			// Only a 403 whose message contains "suspended" counts as suspension; a 404 counts as
			// deletion. Any other failure, including other 403s, is rethrown.
			if (e.getStatusCode() == 403 && e.getMessage().contains("suspended")) {
				// Installation is suspended, cannot get list of repositories.
				return List.of(createMessageForSuspendedOrDeletedInstallation(appId, installationId,
						gitHubInstallationIndex, e, "suspended"));
			}
			if (e.getStatusCode() == 404) {
				// Installation is deleted, cannot get list of repositories.
				return List.of(createMessageForSuspendedOrDeletedInstallation(appId, installationId,
						gitHubInstallationIndex, e, "deleted"));
			}
			throw e;
		}
	}

	private static String createMessageForSuspendedOrDeletedInstallation(String appId, long installationId,
			GitHubInstallationIndex gitHubInstallationIndex, ServiceCallException e, String suspendedOrDeleted)
			throws StorageException {
		LOGGER.error("Installation '{}' of app '{}' has been {}.", installationId, appId, suspendedOrDeleted, e);
		// Uses the organization stored for the installation when known, otherwise the quoted id.
		// For example, installation 42 with no organization and "deleted" yields "'42'
		// (installation deleted)".
		Optional<String> organization = gitHubInstallationIndex.getOrganizationByInstallation(installationId);
		return organization.orElse("'" + installationId + "'") + " (installation " + suspendedOrDeleted + ")";
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

}
