/*
 * Lists the branches of a Bitbucket Data Center repository. It first resolves the clone URI
 * through the server API, then queries Git with the same account's username and password.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.net.URI;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Retrieves the branches of a Bitbucket Server repository via Git.
 */
public class BitbucketServerBranchRetriever implements IBranchRetriever {

	private final Logger interactionLogger;

	public BitbucketServerBranchRetriever(Logger interactionLogger) {
		this.interactionLogger = interactionLogger;
	}

	/**
	 * Resolving the URI needs a server call that can fail before Git is contacted at all. Only the
	 * credentials and the connector configuration affect the result.
	 */
	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalAccount credentials,
									 ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {
		URI url = BitbucketDataCenterGitUtils.getRepositoryUri(connectorConfiguration, credentials, interactionLogger);
		return GitBranchRetriever.getGitBranches(url, credentials.username, credentials.password);
	}
}
