/*
 * Lists the branch names of a repository hosted on SCM-Manager. It first asks the SCM-Manager API
 * for the repository's HTTP clone URI, then reads the branches over Git from that URI using the
 * account's username and password. The logger given at construction goes to the API client so that
 * its calls are recorded.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * A {@link IBranchRetriever} implementation for retrieving a list of branches from ScmManager
 */
public class ScmManagerBranchRetriever implements IBranchRetriever {

	/** For logging all relevant interactions with ScmManager. */
	private final Logger interactionLogger;

	/** Constructor. */
	public ScmManagerBranchRetriever(Logger interactionLogger) {
		this.interactionLogger = interactionLogger;
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalAccount credentials,
									 ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		// The clone URI lookup runs first and can throw ProjectConfigurationException (no
		// repository path configured) or RepositoryException (API failure), so Git is never
		// contacted in those cases.
		return GitBranchRetriever.getGitBranches(
				ScmManagerGitUtils.getRepositoryUri(credentials, connectorConfiguration, interactionLogger),
				credentials.username, credentials.password);
	}
}
