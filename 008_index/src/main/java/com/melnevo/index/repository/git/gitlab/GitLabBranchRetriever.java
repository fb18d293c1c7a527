/*
 * Lists a GitLab repository's branches in two steps: the GitLab REST API resolves the configured
 * repository path to its HTTP clone URI, then git lists the branches at that URI. The account's
 * password field is used both as the API bearer token and as the git password.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.net.URI;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/** Retrieves the names of all branches of a GitLab repository using git. */
public class GitLabBranchRetriever implements IBranchRetriever {

	private final Logger interactionLogger;

	public GitLabBranchRetriever(Logger interactionLogger) {
		this.interactionLogger = interactionLogger;
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalAccount credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {
		URI repoUri = GitLabGitUtils.getRepositoryUri(connectorConfiguration, credentials, interactionLogger);
		// A failure of the git listing propagates as RepositoryException. API failures in the
		// previous step arrive wrapped the same way.
		return GitBranchRetriever.getGitBranches(repoUri, credentials.username, credentials.password);
	}

}
