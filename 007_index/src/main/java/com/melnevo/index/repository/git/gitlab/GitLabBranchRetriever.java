/*
 * Lists the branch names of a GitLab repository. The repository URI is first resolved from the
 * connector configuration and credentials by GitLabGitUtils, and then the branches are read over
 * git with the username and password from those credentials.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.git.GitBranchRetriever;

import java.net.URI;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Configures GitLab as source to retrieve branches.
 */
public class GitLabBranchRetriever implements IBranchRetriever {

	private final Logger interactionLogger;

	public GitLabBranchRetriever(Logger interactionLogger) {
		this.interactionLogger = interactionLogger;
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username,
									 ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {

		// The logger given to the constructor is passed on to the URI lookup, so that any logging
		// during the lookup goes to it.
		URI repositoryUri = GitLabGitUtils.getRepositoryUri(connectorConfiguration, credentials,
				interactionLogger);
		return GitBranchRetriever.getGitBranches(repositoryUri, credentials.username, credentials.password);
	}
}
