/*
 * Gives Git access to Bitbucket Cloud repositories through an app installation. init maps the
 * repository name to its UUID-based full name and finds the installation for the workspace part,
 * and getInstallation from the base class supplies the installation used for tokens and client
 * calls. Credentials are always the username x-token-auth paired with an installation token, and
 * the repository URI is the HTTP clone URL the service reports. Storage and service failures are
 * wrapped as RepositoryException, except in init where they become ProjectConfigurationException,
 * and malformed URLs become ProjectConfigurationException.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.AppBasedGitRepositoryDataRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClient;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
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
 * Git repository data retriever for Bitbucket Cloud based on app installations
 * and their installation tokens.
 */
public final class BitbucketCloudDataRetriever extends
		AppBasedGitRepositoryDataRetriever<BitbucketInstallation> {

	/**
	 * Used by init to resolve the repository's UUID full name and to find its installation.
	 */
	private final GlobalStorageSystem globalStorage;
	/**
	 * Handed to each BitbucketCloudClient built in getRepositoryUri.
	 */
	private final Logger logger;

	public BitbucketCloudDataRetriever(
			@NonNull ServerOptionIndex serverOptionIndex,
			@NonNull AccessTokenIndex accessTokenIndex,
			@Nullable ProjectConfiguration projectConfiguration,
			@Nullable ConnectorConfiguration connectorConfiguration,
			@Nullable String username, @NonNull GlobalStorageSystem globalStorage, @NonNull Logger logger) {
		super(serverOptionIndex, accessTokenIndex, projectConfiguration, connectorConfiguration, username);
		this.globalStorage = globalStorage;
		this.logger = logger;
	}

	/**
	 * Opens the server-option and access-token indexes from global storage, and leaves project
	 * configuration, connector configuration and username null.
	 */
	public BitbucketCloudDataRetriever(GlobalStorageSystem globalStorage, Logger logger) throws StorageException {
		//Indexes and Storage system from Storage System
		this(globalStorage.openGlobalIndex(ServerOptionIndex.class),
				globalStorage.openGlobalIndex(AccessTokenIndex.class), null, null, null,
				globalStorage, logger);
	}

	@Override
	protected void checkUserIsCollaborator(String username, String repositoryName) {
		// nothing to check
	}

	@Override
	protected Pair<String, String> getConnectorUsernameAndPassword() throws RepositoryException {
		// Each call fetches a token through getInstallationToken, so nothing is cached here.
		return new Pair<>("x-token-auth",
				getInstallationToken());
	}

	@Override
	protected ExternalAccount createExternalAccount(URI repositoryUri) throws RepositoryException {
		// Uses the same x-token-auth username and installation token as
		// getConnectorUsernameAndPassword, with the repository URI as the account's second value.
		return new ExternalAccount("Dummy Credentials", repositoryUri.toString(),
				"x-token-auth", getInstallationToken());
	}

	private String getInstallationToken() throws RepositoryException {
		try {
			BitbucketInstallation appInstallation = getInstallation();
			// The token is resolved through the access token index for the current installation.
			// ServiceCallException and StorageException are rewrapped as RepositoryException.
			return BitbucketCloudUtils.getInstallationToken(getAccessTokenIndex(),
					appInstallation);
		} catch (ServiceCallException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected URI getRepositoryUri(String repositoryName,
								   ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException, RepositoryException {
		// Called only as a check: the returned pair is ignored. A name it cannot split fails
		// through the ProjectConfigurationException factory passed in.
		GitRepositoryManagementConnectorDescriptorBase.splitRepositoryPath(repositoryName, ProjectConfigurationException::new);
		BitbucketInstallation appInstallation = getInstallation();

		try {
			BitbucketCloudClient client = new BitbucketCloudClient(appInstallation, getAccessTokenIndex(), logger);
			// The repository is looked up through the installation's client using an identifier
			// parsed from the same repository path.
			BitbucketCloudRepository repository = client.getInstallationRepository(PlatformRepositoryIdentifier.fromRepositoryPath(repositoryName));

			return UrlUtils
					.parseUri(BitbucketCloudUtils.getHttpCloneUrlFromResponse(repository));
		} catch (StorageException | ServiceCallException e) {
			throw new RepositoryException(e);
		} catch (URISyntaxException e) {
			throw new ProjectConfigurationException("Invalid repository uri: " + e.getMessage(), e);
		}
	}


	@Override
	protected BitbucketInstallation init(String repositoryName, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		try {
			// The cache in global storage maps the given name to its UUID full name. Only the
			// first half of the split, the workspace UUID, is used to find the installation.
			String repositoryUuidFullName = CachingRepositoryFullNameProvider.getRepositoryUuidFullName(repositoryName, globalStorage);
			Pair<String, String> workspaceAndRepositoryUuids =
					GitRepositoryManagementConnectorDescriptorBase.splitRepositoryPath(repositoryUuidFullName, ProjectConfigurationException::new);

			return BitbucketCloudRepositoryConnectorDescriptor.findInstallationForOrganizationOrUser(workspaceAndRepositoryUuids.getFirst(),
					globalStorage);
		} catch (ServiceCallException | StorageException e) {
			throw new ProjectConfigurationException(e);
		}
	}
}
