/*
 * Looks up the GitLab project named in a connector's configuration and returns its HTTP repository
 * URI, using a client built from the account's external credentials; the class only offers static
 * use.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.net.URI;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * GitLab-specific Git-related utility methods.
 */
final class GitLabGitUtils {

	/** Returns the HTTP URI of the repository named in the given connector configuration. */
	public static URI getRepositoryUri(ConnectorConfiguration connectorConfiguration, ExternalCredentials credentials,
									   Logger interactionLogger) throws RepositoryException {
		String repositoryName = connectorConfiguration.getOptionValue("Repository name");
		// A fresh client is built on every call from the credentials' URI and password.
		GitLabClient client = new GitLabClient(credentials.uri, credentials.password, interactionLogger);
		try {
			return client.getProject(repositoryName).getHttpUriToRepo();
		} catch (ServiceCallException e) {
			// Client failures are rethrown wrapped, so callers handle only RepositoryException.
			throw new RepositoryException(e);
		}
	}

	private GitLabGitUtils() {
		// Throwing here makes even reflective instantiation fail.
		throw new UtilsInstantiationNotSupportedException();
	}
}
