/*
 * Resolves a repository's clone URL by asking Gitea for the repository's data.
 * getRepositoryCloneUrl is the shared step: the connector descriptor calls it with its own client,
 * while getRepositoryCloneUri builds a client from the credentials, reads the repository name from
 * the connector configuration, and parses the returned URL into a URI.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.gitea.data.GiteaRepository;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.net.UrlUtils;

public class GiteaUtils {

	public static final String MAIN_BRANCH = "main";

	/** Fetches the clone url of the repository from Gitea */
	public static String getRepositoryCloneUrl(GiteaClient client, String repositoryName) throws ConnectorValidationException {
		GiteaRepository repository;
		try {
			repository = client.getRepository(PlatformRepositoryIdentifier.fromRepositoryName(repositoryName));
		} catch (ServiceCallException e) {
			// Request failures are rethrown as ConnectorValidationException, wrapping the
			// original.
			throw new ConnectorValidationException(e);
		}
		// A repository without a clone URL is an error naming the repository, never a null result.
		return Optional.ofNullable(repository.cloneUrl()).orElseThrow(() -> new ConnectorValidationException(
				"Could not retrieve clone URL for repository: " + repositoryName
		));
	}

	public static URI getRepositoryCloneUri(ConnectorConfiguration connectorConfiguration, ExternalCredentials credentials,
											Logger interactionLogger) throws ProjectConfigurationException, RepositoryException {
		// The server address comes from the credentials' uri here, not from any repository URI
		// option.
		GiteaClient client = new GiteaClient(credentials.uri, credentials.username, credentials.password, interactionLogger);
		// A missing "Repository name" option fails with ProjectConfigurationException before any
		// request is sent.
		String repositoryName = Optional.ofNullable(connectorConfiguration.getOptionValue("Repository name"))
				.orElseThrow(() -> new ProjectConfigurationException("Repository name is null."));
		String url = getRepositoryCloneUrl(client, repositoryName);
		try {
			// A clone URL that does not parse becomes a RepositoryException.
			return UrlUtils.parseUri(url);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

}
