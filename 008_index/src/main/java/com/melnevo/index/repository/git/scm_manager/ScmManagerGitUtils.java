/*
 * Resolves the HTTP clone URI of an SCM-Manager repository for the Git-based retrievers in this
 * package. It reads the repository path from a connector option and asks the API through a new
 * ScmManagerClient on each call. API failures, including a missing clone link, come out as
 * RepositoryException, while a missing path surfaces as ProjectConfigurationException.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

final class ScmManagerGitUtils {

	/**
	 * Returns the given repository's clone URI.
	 * The repository's path has to be set in the given {@link ConnectorConfiguration}
	 **/
	public static URI getRepositoryUri(@NonNull ExternalAccount credentials,
									   @NonNull ConnectorConfiguration connectorConfiguration,
									   @NonNull Logger interactionLogger)
			throws RepositoryException, ProjectConfigurationException {
		try {
			// The "Repository Path" option is required, and a null value fails before any network
			// call is made.
			String repositoryPath = Optional.ofNullable(
							connectorConfiguration.getOptionValue(
									"Repository Path"
							))
					.orElseThrow(() -> new ProjectConfigurationException("Repository path is null."));

			// A fresh client is built on every call from the account's base URL and credentials,
			// with the caller's logger.
			ScmManagerClient client = new ScmManagerClient(credentials, interactionLogger);
			// An empty clone-link result is raised as ServiceCallException inside the try, so it
			// is wrapped the same way as HTTP failures.
			return client.getRepositoryHttpCloneUri(
							PlatformRepositoryIdentifier.fromRepositoryPath(Objects.requireNonNull(repositoryPath)))
					.orElseThrow(() ->
							new ServiceCallException("Could not retrieve clone URL for repository: " + repositoryPath));
		} catch (ServiceCallException e) {
			// Keeps the original exception as the cause and prefixes its message.
			throw new RepositoryException("Cannot determine repository url: " + e.getMessage(), e);
		}
	}

	/**
	 * Throws, so this static-only class is never instantiated, not even through reflection.
	 */
	private ScmManagerGitUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
