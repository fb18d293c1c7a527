/*
 * Resolves the HTTP clone URI of a Bitbucket Data Center repository. It reads the repository path
 * option from the connector configuration, asks the server for that repository through a client
 * built from the given credentials, and parses the returned clone URL.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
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

final class BitbucketDataCenterGitUtils {

	public static @NonNull URI getRepositoryUri(@NonNull ConnectorConfiguration connectorConfiguration,
			@NonNull ExternalCredentials credentials,
			@NonNull Logger interactionLogger) throws RepositoryException, ProjectConfigurationException {
		// The "Repository Path" option is required; when it is missing, the method fails with a
		// configuration error before any server call is made.
		BitbucketServerRepositoryIdentifier repositoryIdentifier =
				Optional.ofNullable(connectorConfiguration.<String>getOptionValue("Repository Path"))
						.map(BitbucketServerRepositoryIdentifier::fromRepositoryName)
						.orElseThrow(() -> new ProjectConfigurationException("Repository path is null."));
		BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username, credentials.password, interactionLogger);
		try{
			// A server call failure, or a repository without an HTTP clone URL, surfaces as a
			// RepositoryException.
			String url =
					client.getBitbucketRepository(repositoryIdentifier).getHttpCloneUrl().orElseThrow(
							() -> new RepositoryException("Could not retrieve clone URL for repository: " + repositoryIdentifier));
			return UrlUtils.parseUri(url);
		}catch (URISyntaxException e){
			// A clone URL that the server returns but that cannot be parsed is treated as a
			// configuration problem rather than a repository failure.
			throw new ProjectConfigurationException("Invalid repository url: " + e.getMessage(), e);
		}catch (ServiceCallException e){
			throw new RepositoryException(e);
		}
	}

	/**
	 * Holds static helpers only, so any attempt to instantiate it throws.
	 */
	private BitbucketDataCenterGitUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
