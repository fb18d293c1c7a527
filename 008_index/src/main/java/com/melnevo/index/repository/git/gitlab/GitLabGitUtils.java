/*
 * Provides the GitLab REST API lookups that the git-based retrievers need: the commits of a ref
 * and the project's HTTP clone URI. Each call builds its own client, using the account's URI as
 * base URL and its password as access token. The project is read from the connector's "Repository
 * Path" option.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommit;

import java.net.URI;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Utility methods to get information for the GitLab connection. */
final class GitLabGitUtils {

	private GitLabGitUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	public static List<GitLabCommit> getCommits(@Nullable String branchName, ExternalAccount credentials,
			ConnectorConfiguration connectorConfiguration, Logger interactionLogger) throws ServiceCallException {

		GitLabClient client = new GitLabClient(credentials.uri, credentials.password, interactionLogger);
		// A null branchName is passed unchanged to the client as the ref.
		return client.getCommits(connectorConfiguration.getOptionValue("Repository Path"), branchName);
	}

	public static URI getRepositoryUri(ConnectorConfiguration connectorConfiguration, ExternalAccount credentials,
			Logger interactionLogger) throws RepositoryException {
		String repositoryPath = connectorConfiguration.getOptionValue("Repository Path");

		GitLabClient client = new GitLabClient(credentials.uri, credentials.password, interactionLogger);

		try {
			return client.getProject(repositoryPath).getHttpUriToRepo();
		} catch (ServiceCallException e) {
			// Wrapped so that callers needing the URI deal only with RepositoryException, unlike
			// getCommits, which lets ServiceCallException through.
			throw new RepositoryException(e);
		}
	}
}
