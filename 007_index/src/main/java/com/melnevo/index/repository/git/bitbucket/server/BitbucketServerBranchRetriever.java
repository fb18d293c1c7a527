/*
 * Lists the branches of a Bitbucket Server repository in two steps. It first asks the server's API
 * for the repository's HTTP clone URL, then reads the branch names from that Git remote. The same
 * account login is used for both steps.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.git.GitBranchRetriever;

import java.net.URI;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

public class BitbucketServerBranchRetriever implements IBranchRetriever {

	private final Logger interactionLogger;

	public BitbucketServerBranchRetriever(Logger interactionLogger) {
		this.interactionLogger = interactionLogger;
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username,
									 ExternalCredentials credentials,
									 ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {
		// The clone URI is resolved through the server API from the connector's repository name
		// option. A missing option therefore fails with a configuration error before any Git
		// access.
		URI url = BitbucketServerFilesRetriever.getRepositoryUri(connectorConfiguration, credentials,
				interactionLogger);
		return GitBranchRetriever.getGitBranches(url, credentials.username, credentials.password);
	}

}
