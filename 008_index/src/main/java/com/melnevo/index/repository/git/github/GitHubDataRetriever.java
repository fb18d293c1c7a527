/*
 * Gives access to GitHub repositories through a GitHub App installation rather than a user's own
 * credentials. Each method builds a GitHubAppBasedRepositoryAccessHelper from the connector's
 * "GitHub Server URL" option and the repository name. init stores the App description and returns
 * an installation access token. The credential methods pair the fixed username "x-access-token"
 * with getInstallation() as the password. checkUserIsCollaborator depends on init having run
 * first.
 */
package com.melnevo.index.repository.git.github;

import com.google.common.base.Preconditions;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.AppBasedGitRepositoryDataRetriever;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.net.UrlUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Retrieves GitHub repository data using the installation access token of a GitHub App.
 */
public final class GitHubDataRetriever extends AppBasedGitRepositoryDataRetriever<String> {

	private final @NonNull GitHubInstallationIndex gitHubInstallationIndex;
	private final @NonNull Logger logger;
	/** Description of the GitHub App, set during {@link #init(String, ConnectorConfiguration)}. */
	private @Nullable GitHubApplicationDescription applicationDescription;

	public GitHubDataRetriever(@NonNull GitHubInstallationIndex gitHubInstallationIndex,
							   @NonNull AccessTokenIndex accessTokenIndex,
							   @NonNull ServerOptionIndex serverOptionIndex,
							   @NonNull Logger logger,
							   @Nullable ProjectConfiguration projectConfiguration,
							   @Nullable ConnectorConfiguration connectorConfiguration,
							   @Nullable String username) {
		super(serverOptionIndex, accessTokenIndex, projectConfiguration, connectorConfiguration, username);
		this.gitHubInstallationIndex = gitHubInstallationIndex;
		this.logger = logger;
	}

	/**
	 * Opens the three global indexes it needs from storage and leaves the project configuration,
	 * connector configuration and username null.
	 */
	public GitHubDataRetriever(GlobalStorageSystem globalStorage, Logger logger) throws StorageException {
		this(
				globalStorage.openGlobalIndex(GitHubInstallationIndex.class),
				globalStorage.openGlobalIndex(AccessTokenIndex.class),
				globalStorage.openGlobalIndex(ServerOptionIndex.class),
				logger,
				null,
				null,
				null
		);
	}

	@Override
	protected URI getRepositoryUri(String repositoryName,
								   ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException,
			RepositoryException {
		// The server URL comes from the connector's option; the same key is read in init.
		String gitHubServerUrl = connectorConfiguration.getOptionValue("GitHub Server URL");
		GitHubAppBasedRepositoryAccessHelper<ProjectConfigurationException> repositoryAccessHelper =
				new GitHubAppBasedRepositoryAccessHelper<>(gitHubServerUrl,
						repositoryName,
						gitHubInstallationIndex,
						getServerOptionIndex(),
						getAccessTokenIndex(),
						ProjectConfigurationException::new,
						logger);
		try {
			// The helper supplies the clone URL. Storage, service and URI syntax failures are all
			// wrapped in RepositoryException.
			return UrlUtils.parseUri(repositoryAccessHelper.getRepositoryCloneUrl());
		} catch (StorageException | ServiceCallException | URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected void checkUserIsCollaborator(String username, String repositoryName) throws ProjectConfigurationException {
		// applicationDescription is set only by init, so calling this method earlier fails with
		// IllegalStateException.
		Preconditions.checkState(applicationDescription != null,
				"Data retriever was not initialized correctly.");
		// The App description itself can switch the collaborator check off, in which case any
		// username passes.
		if (applicationDescription.skipCollaboratorCheck) {
			return;
		}
		// A repository name that cannot be parsed into an identifier raises
		// ProjectConfigurationException via the supplied factory.
		AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(applicationDescription,
				getInstallation(),
				PlatformRepositoryIdentifier.fromRepositoryPath(repositoryName, ProjectConfigurationException::new),
				username,
				logger);
	}

	@Override
	protected String init(String repositoryName,
						  ConnectorConfiguration connectorConfiguration) throws RepositoryException,
			ProjectConfigurationException {
		String gitHubServerUrl = connectorConfiguration.getOptionValue("GitHub Server URL");
		GitHubAppBasedRepositoryAccessHelper<ProjectConfigurationException> repositoryAccessHelper =
				new GitHubAppBasedRepositoryAccessHelper<>(gitHubServerUrl,
						repositoryName,
						gitHubInstallationIndex,
						getServerOptionIndex(),
						getAccessTokenIndex(),
						ProjectConfigurationException::new,
						logger);
		try {
			// The description is stored before the token is requested. If the token request fails,
			// the description is still set but RepositoryException is thrown.
			applicationDescription = repositoryAccessHelper.getApplicationDescription();
			return repositoryAccessHelper.getInstallationAccessToken();
		} catch (StorageException | ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected Pair<String, String> getConnectorUsernameAndPassword() {
		// GitHub accepts an installation token as the password when the username is
		// "x-access-token".
		return new Pair<>("x-access-token", getInstallation());
	}

	@Override
	protected ExternalAccount createExternalAccount(URI repositoryUri) {
		return new ExternalAccount("Dummy Credentials", repositoryUri.toString(), "x-access-token",
				getInstallation());
	}
}
