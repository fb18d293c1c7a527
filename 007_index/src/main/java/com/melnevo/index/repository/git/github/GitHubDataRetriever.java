/*
 * Retrieves GitHub repository data through a GitHub App installation, using the client helper for
 * installation lookup and URI resolution. init finds the installation for the repository owner,
 * stores the app description, and returns an installation token. Later steps read that stored
 * description for the collaborator check and use getInstallation() from the base class as the git
 * password, with x-access-token as the user name.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.authenticate.github.GitHubAppClient;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.AppBasedGitRepositoryDataRetriever;

import java.net.URI;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.egit.github.core.RepositoryId;

/**
 * A subclass of {@link AppBasedGitRepositoryDataRetriever} that specifically retrieves data from GitHub repositories.
 */
public class GitHubDataRetriever extends AppBasedGitRepositoryDataRetriever<String> {

	private final GitHubInstallationIndex gitHubInstallationIndex;
	/**
	 * Not final: assigned by init, and checkUserIsCollaborator reads it, so init has to run before
	 * the check.
	 */
	private GitHubApplicationDescription applicationDescription;
	private final Logger interactionLogger;

	/**
	 * Creates a new {@link GitHubDataRetriever} with the given parameters.
	 */
	public GitHubDataRetriever(GitHubInstallationIndex gitHubInstallationIndex,
							   AccessTokenIndex accessTokenIndex, ServerOptionIndex serverOptionIndex,
							   Logger interactionLogger) {
		super(serverOptionIndex, accessTokenIndex);

		this.gitHubInstallationIndex = gitHubInstallationIndex;
		this.interactionLogger = interactionLogger;
	}

	/**
	 * Creates a new {@link GitHubDataRetriever} with the given parameters.
	 *
	 * @throws StorageException If the global indices could not be opened.
	 */
	public GitHubDataRetriever(GlobalStorageSystem storageSystem, Logger interactionLogger) throws StorageException {
		// Opens the server option and access token indexes for the base class, then the
		// installation index, from one storage system; any failing open propagates as
		// StorageException.
		super(
				storageSystem.openGlobalIndex(ServerOptionIndex.class),
				storageSystem.openGlobalIndex(AccessTokenIndex.class)
		);

		this.gitHubInstallationIndex = storageSystem.openGlobalIndex(GitHubInstallationIndex.class);
		this.interactionLogger = interactionLogger;
	}

	@Override
	protected URI getRepositoryUri(String repositoryName, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		String gitHubServerUrl = connectorConfiguration.getOptionValue("GitHub Server URL");
		// A new helper per call means the helper's cached installation is never shared between
		// repositories or calls.
		GitHubClientHelper clientHelper = new GitHubClientHelper(gitHubServerUrl, gitHubInstallationIndex,
				interactionLogger);

		try {
			// Failures inside the helper surface as ProjectConfigurationException, while storage
			// and service errors are wrapped in RepositoryException below.
			return clientHelper.getRepositoryUri(serverOptionIndex, accessTokenIndex, repositoryName,
					ProjectConfigurationException::new);
		} catch (StorageException | ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected void checkUserIsCollaborator(String username,
										   String repositoryId) throws ProjectConfigurationException {
		// The app description's skip flag turns the collaborator check off for the whole app.
		if (applicationDescription.skipCollaboratorCheck) {
			return;
		}

		AppBasedGithubConnectorValidationUtils
				.checkUserIsCollaborator(applicationDescription, getInstallation(),
						RepositoryId.createFromId(repositoryId),
						username, interactionLogger);
	}

	@Override
	protected String init(String repositoryName, ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {
		try {
			// The owner part of the "owner/name" repository ID selects which organisation's or
			// user's installations are searched.
			String owner = RepositoryId.createFromId(repositoryName).getOwner();
			String gitHubServerUrl = connectorConfiguration.getOptionValue("GitHub Server URL");
			// A missing installation is reported as RepositoryException, while a missing app
			// configuration in the next step is reported as ProjectConfigurationException.
			long installationId = GitHubClientHelper
					.findInstallationForOrganizationOrUser(owner, gitHubServerUrl, repositoryName,
							gitHubInstallationIndex, serverOptionIndex, accessTokenIndex, RepositoryException::new,
							interactionLogger);
			this.applicationDescription =
					GitHubClientHelper.getGitHubApplicationDescriptionForUser(owner, gitHubServerUrl,
							installationId, gitHubInstallationIndex, serverOptionIndex,
							ProjectConfigurationException::new);
			GitHubAppClient githubClient =
					new GitHubAppClient(applicationDescription, accessTokenIndex, interactionLogger);

			// The installation token becomes the init result.
			return githubClient.getOrCreateInstallationToken(installationId);
		} catch (StorageException | ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected Pair<String, String> getConnectorUsernameAndPassword() {
		// GitHub accepts installation tokens over HTTPS with the fixed user name x-access-token
		// and the token as password.
		return new Pair<>("x-access-token", getInstallation());
	}

	@Override
	protected ExternalCredentials createExternalCredentials(URI repositoryUri) {
		// The credentials carry the repository URI and the same x-access-token user with the
		// installation value as password.
		return new ExternalCredentials("Dummy Credentials", repositoryUri.toString(), "x-access-token",
				getInstallation());
	}
}
