/*
 * Lists the files of an SCM-Manager repository by reading them from git at a clone URI. The static
 * lookup below turns the connector's "Repository name" option into that URI through the REST API,
 * and the branch and commit message retrievers in this package use it too.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.net.URI;
import java.util.Collection;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Retrieves the files of a SCM-Manager repository.
 */
public class ScmManagerFilesRetriever implements IFilesRetriever {

	private final ServerOptionIndex serverOptionIndex;

	private final Logger interactionLogger;

	public ScmManagerFilesRetriever(ServerOptionIndex serverOptionIndex, Logger interactionLogger) {
		this.serverOptionIndex = serverOptionIndex;
		this.interactionLogger = interactionLogger;
	}

	@Override
	public Collection<String> fetchFiles(
			ProjectMetaInfo projectMetaInfo,
			String username,
			ExternalCredentials externalCredentials,
			ConnectorConfiguration projectConnectorConfiguration,
			CommitTreeIndex commitTreeIndex
	) throws ProjectConfigurationException, RepositoryException {
		URI location = getRepositoryUri(externalCredentials, projectConnectorConfiguration, interactionLogger);
		return GitPreviewUtils.retrieveFilesFromGit(location, projectConnectorConfiguration, serverOptionIndex,
				externalCredentials,
				false
		);
	}

	/**
	 * Builds a new client from the account credentials on each call and makes one repository
	 * request.
	 */
	static URI getRepositoryUri(
			ExternalCredentials externalCredentials,
			ConnectorConfiguration projectConnectorConfiguration,
			Logger interactionLogger
	) throws RepositoryException, ProjectConfigurationException {
		try {
			// A null option fails fast with ProjectConfigurationException, which the catch below
			// does not handle, so it reaches the caller unchanged.
			String repositoryName = Optional.ofNullable(projectConnectorConfiguration.getOptionValue("Repository name"))
					.orElseThrow(() -> new ProjectConfigurationException("Repository name is null."));
			ScmManagerClient client = new ScmManagerClient(externalCredentials, interactionLogger);

			// An absent clone URI becomes a ServiceCallException so that it joins request failures
			// in the catch. For "team/app" the caller sees "Cannot determine repository url: Could
			// not retrieve clone URL for repository: team/app".
			return client.getRepositoryHttpCloneUri(PlatformRepositoryIdentifier.fromRepositoryName(repositoryName))
					.orElseThrow(() -> new ServiceCallException("Could not retrieve clone URL for repository: " + repositoryName));

		} catch (ServiceCallException exception) {
			throw new RepositoryException("Cannot determine repository url: " + exception.getMessage(), exception);
		}
	}
}
