/*
 * Resolves the HTTPS clone URI of a Bitbucket Data Center repository. It reads the repository path
 * from a connector configuration and asks the server for that repository, using the given
 * account's URI, username and password. The branch, commit message and file retrievers share this
 * helper.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

/** Git utilities for Bitbucket Data Center. */
final class BitbucketDataCenterGitUtils {

	/**
	 * Instantiation is rejected, because the class only holds static helpers.
	 */
	private BitbucketDataCenterGitUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the repository URI (the https clone url) for the repository with the given name based on the given
	 * {@link ConnectorConfiguration}.
	 */
	public static @NonNull URI getRepositoryUri(@NonNull ConnectorConfiguration connectorConfiguration,
												@NonNull ExternalAccount credentials, @NonNull Logger interactionLogger) throws RepositoryException, ProjectConfigurationException {
		// A missing "Repository Path" option raises ProjectConfigurationException before any
		// client is created. A present value is parsed into a repository identifier.
		BitbucketServerRepositoryIdentifier repositoryIdentifier =
				Optional.ofNullable(connectorConfiguration.getOptionValue("Repository Path")).map(BitbucketServerRepositoryIdentifier::fromRepositoryPath).orElseThrow(() -> new ProjectConfigurationException("Repository path is null."));

		// Each call creates its own client, and no client is reused between calls.
		BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
				credentials.password, interactionLogger);
		try {
			// An absent clone URL becomes a RepositoryException that names the repository. An
			// unparsable URL becomes a ProjectConfigurationException, and a failed service call
			// becomes a RepositoryException.
			String url = client.getBitbucketRepository(repositoryIdentifier).getHttpCloneUrl().orElseThrow(() ->
					new RepositoryException("Could not retrieve clone URL for repository: " + repositoryIdentifier));
			return UrlUtils.parseUri(url);
		} catch (URISyntaxException e) {
			throw new ProjectConfigurationException("Invalid repository url: " + e.getMessage(), e);
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}
}
