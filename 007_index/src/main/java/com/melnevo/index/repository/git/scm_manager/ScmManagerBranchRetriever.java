/*
 * Lists the branches of an SCM-Manager repository in two stages: its clone URI is looked up
 * through the SCM-Manager REST API, then the branches are read from git at that URI using the
 * account's username and password.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.git.GitBranchRetriever;

import java.net.URI;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

public class ScmManagerBranchRetriever implements IBranchRetriever {

	private final Logger interactionLogger;

	public ScmManagerBranchRetriever(Logger interactionLogger) {
		this.interactionLogger = interactionLogger;
	}

	@Override
	public Set<String> fetchBranches(
			boolean projectExists,
			String username,
			ExternalCredentials externalCredentials,
			ConnectorConfiguration projectConnectorConfiguration
	) throws ProjectConfigurationException, RepositoryException {
		// Fails with ProjectConfigurationException when the connector has no repository name, and
		// with RepositoryException when the REST lookup fails, before any git access starts.
		URI url = ScmManagerFilesRetriever.getRepositoryUri(externalCredentials, projectConnectorConfiguration, interactionLogger);
		return GitBranchRetriever.getGitBranches(url, externalCredentials.username, externalCredentials.password);
	}
}
