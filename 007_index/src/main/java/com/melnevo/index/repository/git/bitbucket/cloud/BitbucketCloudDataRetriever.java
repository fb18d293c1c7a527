/*
 * Resolves the clone URI and the Git credentials for a Bitbucket Cloud repository reached through
 * an app installation. init turns the repository name into its UUID-based full name, splits it,
 * and looks up the installation for the workspace part. getRepositoryUri asks a
 * BitbucketCloudClient for the repository and parses its HTTP clone URL. Both credential methods
 * use the fixed username "x-token-auth". Their password is an installation token requested on each
 * call for the installation returned by getInstallation.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.AppBasedGitRepositoryDataRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClient;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.net.UrlUtils;

public class BitbucketCloudDataRetriever
		extends AppBasedGitRepositoryDataRetriever<BitbucketCloudInstallationIndex.BitbucketInstallation> {

	/**
	 * init uses this to resolve repository full names and to look up installations.
	 */
	private final GlobalStorageSystem globalStorageSystem;
	/**
	 * Passed to each BitbucketCloudClient created in getRepositoryUri. The first constructor falls
	 * back to LogManager.getLogger().
	 */
	private final Logger interactionLogger;

	/**
	 * Creates a new data retriever that utilizes the given services during retrieving. Does not check user permissions.
	 */
	public BitbucketCloudDataRetriever(
			AccessTokenIndex accessTokenIndex,
			ServerOptionIndex serverOptionIndex,
			GlobalStorageSystem globalStorageSystem
	) {
		// The super constructor takes the server option index first and the access token index
		// second.
		super(serverOptionIndex, accessTokenIndex);
		this.globalStorageSystem = globalStorageSystem;
		this.interactionLogger = LogManager.getLogger();
	}

	/**
	 * Creates a new data retriever that utilizes the given storage to retrieve the necessary services.
	 *
	 * @throws StorageException if the services could not be retrieved from the storage
	 */
	public BitbucketCloudDataRetriever(GlobalStorageSystem globalStorageSystem, Logger interactionLogger)
			throws StorageException {
		// Opening either global index can throw StorageException, which is why this constructor
		// declares it.
		super(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class),
				globalStorageSystem.openGlobalIndex(AccessTokenIndex.class));
		this.globalStorageSystem = globalStorageSystem;
		this.interactionLogger = interactionLogger;
	}

	@Override
	protected void checkUserIsCollaborator(String username, String repositoryName) {
		// No check needed for bitbucket cloud, we use the app installation tokens separately since these
		// are restricted by user / repo
	}

	@Override
	protected Pair<String, String> getConnectorUsernameAndPassword() throws RepositoryException {
		// Each call requests a fresh installation token through getInstallationToken, rather than
		// reusing an earlier one.
		return new Pair<>("x-token-auth", getInstallationToken());
	}

	@Override
	protected ExternalCredentials createExternalCredentials(URI repositoryUri) throws RepositoryException {
		// Uses the same "x-token-auth" username and installation token as
		// getConnectorUsernameAndPassword, tied to the repository URI string.
		return new ExternalCredentials("Dummy Credentials", repositoryUri.toString(), "x-token-auth",
				getInstallationToken());
	}

	/**
	 * Calls bitbucket cloud to get an installation token
	 */
	private String getInstallationToken() throws RepositoryException {
		// Service and storage failures are both wrapped into RepositoryException, so callers see
		// only one checked type.
		try {
			BitbucketCloudInstallationIndex.BitbucketInstallation appInstallation = getInstallation();
			return BitbucketCloudUtils.getInstallationToken(accessTokenIndex, appInstallation);
		} catch (ServiceCallException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected URI getRepositoryUri(String repositoryName, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		// The returned pair is discarded. The call only checks that the name can be split, and
		// throws ProjectConfigurationException before any remote call if it cannot.
		GitRepositoryManagementConnectorDescriptorBase.splitRepositoryName(repositoryName,
				ProjectConfigurationException::new);

		BitbucketCloudInstallationIndex.BitbucketInstallation appInstallation = getInstallation();
		try {
			BitbucketCloudClient client = new BitbucketCloudClient(appInstallation, accessTokenIndex,
					interactionLogger);
			BitbucketCloudRepository repository = client.getInstallationRepository(
					PlatformRepositoryIdentifier.fromRepositoryName(repositoryName));
			// The clone URL string from the response is parsed here; a malformed value reaches the
			// URISyntaxException handler below.
			return UrlUtils.parseUri(BitbucketCloudUtils.getHttpCloneUrlFromResponse(repository));
		} catch (StorageException | ServiceCallException e) {
			throw new RepositoryException(e);
		} catch (URISyntaxException e) {
			throw new ProjectConfigurationException("Invalid repository uri: " + e.getMessage(), e);
		}
	}

	@Override
	protected BitbucketCloudInstallationIndex.BitbucketInstallation init(String repositoryName,
			ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException, RepositoryException {
		try {
			// The configured name is first resolved to its UUID-based full name. Only the first
			// half of the split, the workspace UUID, selects the installation; the repository UUID
			// is not used here.
			String repositoryUuidFullName = CachingRepositoryFullNameProvider.getRepositoryUuidFullName(repositoryName,
					globalStorageSystem);
			Pair<String, String> workspaceAndRepositoryUuids = GitRepositoryManagementConnectorDescriptorBase.splitRepositoryName(
					repositoryUuidFullName, ProjectConfigurationException::new);
			return BitbucketCloudRepositoryConnectorDescriptor.findInstallationForOrganizationOrUser(
					workspaceAndRepositoryUuids.getFirst(), globalStorageSystem);
		} catch (ServiceCallException | StorageException e) {
			// Unlike getRepositoryUri, init reports service and storage failures as
			// ProjectConfigurationException.
			throw new ProjectConfigurationException(e);
		}
	}

}
