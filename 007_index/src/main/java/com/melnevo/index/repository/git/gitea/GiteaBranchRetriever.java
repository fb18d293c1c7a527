/*
 * Lists the branches of a Gitea repository. It builds the clone URI from the connector
 * configuration and the credentials, then asks the shared Git branch lookup for the branches,
 * authenticating with the credentials' username and password.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.git.GitBranchRetriever;

import java.net.URI;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.sonar.api.utils.Preconditions;

/**
 * Retrieves the list of available branches for Gitea.
 */
public class GiteaBranchRetriever implements IBranchRetriever {

	private final Logger interactionLogger;

	/**
	 * Creates a new branch retriever with the specified interaction logger.
	 */
	public GiteaBranchRetriever(Logger interactionLogger) {
		this.interactionLogger = interactionLogger;
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists,
			String username,
			@Nullable ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {
		// Credentials are required here even though the parameter is marked nullable. The check
		// fails before any URI is built, because both the URI and the Git call read from them.
		Preconditions.checkArgument(credentials != null);
		URI uri = GiteaUtils.getRepositoryCloneUri(connectorConfiguration, credentials, interactionLogger);
		return GitBranchRetriever.getGitBranches(uri, credentials.username, credentials.password);
	}
}
