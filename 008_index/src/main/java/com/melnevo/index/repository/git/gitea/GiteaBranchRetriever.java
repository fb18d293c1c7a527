/*
 * Lists the branch names of a Gitea repository. It builds the clone URI from the connector
 * configuration and the given account. It then passes that URI, with the account's username and
 * password, to the generic Git branch retrieval.
 */
package com.melnevo.index.repository.git.gitea;

import com.google.common.base.Preconditions;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.net.URI;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.Nullable;

public class GiteaBranchRetriever implements IBranchRetriever {

	private final Logger interactionLogger;

	public GiteaBranchRetriever(Logger interactionLogger) {
		this.interactionLogger = interactionLogger;
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, @Nullable ExternalAccount credentials,
									 ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		// The account parameter is marked nullable, but this connector needs it. A null account
		// fails here with IllegalArgumentException before any URI is built or any network call is
		// made.
		Preconditions.checkArgument(credentials != null);
		URI uri = GiteaUtils.getRepositoryCloneUri(connectorConfiguration, credentials, interactionLogger);
		return GitBranchRetriever.getGitBranches(uri, credentials.username, credentials.password);
	}
}
