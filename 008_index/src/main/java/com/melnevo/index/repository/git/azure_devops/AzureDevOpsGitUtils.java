/*
 * Resolves an Azure DevOps Git repository's URI by asking the service for the remote URL of the
 * repository path set in the connector configuration. Service failures become RepositoryException
 * and an unparsable URL becomes ProjectConfigurationException, each prefixed with a short
 * explanation and keeping the cause.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for working with Azure DevOps Git.
 */
final class AzureDevOpsGitUtils {

	/**
	 * Builds the repository uri from the given external account and connection configuration.
	 */
	public static URI getGitRepoUri(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration,
									Logger interactionLogger) throws ProjectConfigurationException, RepositoryException {
		try {
			// The path is read from the connector option named "Repository Path".
			String repositoryPath = connectorConfiguration.getOptionValue("Repository Path");
			// The client reports its own errors through ProjectConfigurationException, which this
			// method declares and lets pass unchanged.
			AzureDevOpsGitClient client = new AzureDevOpsGitClient(credentials, repositoryPath, ProjectConfigurationException::new,
					interactionLogger);
			String repoUrl = client.getRepository(client.getRepositoryPath()).getRemoteUrl();
			return UrlUtils.parseUri(repoUrl);
		} catch (ServiceCallException e) {
			throw new RepositoryException("Cannot determine repository url: " + e.getMessage(), e);
		} catch (URISyntaxException e) {
			throw new ProjectConfigurationException("Invalid repository url: " + e.getMessage(), e);
		}
	}

	/**
	 * No public constructor since this is an util class.
	 */
	private AzureDevOpsGitUtils() {
		// Throws so that no instance can be created, even reflectively.
		throw new UtilsInstantiationNotSupportedException();
	}

}
