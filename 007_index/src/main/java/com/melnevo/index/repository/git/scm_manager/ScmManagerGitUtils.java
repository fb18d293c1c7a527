/*
 * Resolves a repository's HTTP clone URI through an SCM-Manager client, using the connector's
 * "Repository Path" option as the repository name. A missing option is reported as a configuration
 * error, while client failures and a missing clone URI both surface as RepositoryException.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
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

	/** Retrieves the repository's URI from SCM-Manager. */
	public static URI getRepositoryUri(@NonNull ExternalCredentials credentials,
			@NonNull ConnectorConfiguration connectorConfiguration, @NonNull Logger interactionLogger)
			throws RepositoryException, ProjectConfigurationException {
		try {
			// A missing option throws ProjectConfigurationException, which the catch below does
			// not handle, so it propagates unwrapped.
			String repositoryPath = Optional
					.ofNullable(connectorConfiguration.getOptionValue("Repository Path"))
					.orElseThrow(() -> new ProjectConfigurationException("Repository path is null."));
			// A fresh client is built for each call, so nothing is cached between lookups.
			ScmManagerClient client = new ScmManagerClient(credentials, interactionLogger);
			// An empty result becomes a ServiceCallException so the catch below wraps it the same
			// way as client errors.
			return client
					.getRepositoryHttpCloneUri(
							PlatformRepositoryIdentifier.fromRepositoryName(Objects.requireNonNull(repositoryPath)))
					.orElseThrow(() -> new ServiceCallException(
							"Could not retrieve clone URL for repository: " + repositoryPath));
		} catch (ServiceCallException e) {
			throw new RepositoryException("Cannot determine repository url: " + e.getMessage(), e);
		}
	}

	private ScmManagerGitUtils() {
		// Throwing here makes even a reflective call to this constructor fail.
		throw new UtilsInstantiationNotSupportedException();
	}
}
