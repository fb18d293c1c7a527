/*
 * Lists the files of a Bitbucket Server repository through Git. It first turns the connector's
 * configured repository name into a clone URL by asking the server's API. The static URI lookup is
 * also used by the branch and commit-message retrievers in this package, so its error mapping
 * applies to them too.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.net.UrlUtils;

/**
 * Retrieves the files of a Bitbucket Server repository, which is accessed via its HTTP clone URL.
 */
public class BitbucketServerFilesRetriever implements IFilesRetriever {

	private final ServerOptionIndex serverOptionIndex;
	private final Logger interactionLogger;

	public BitbucketServerFilesRetriever(ServerOptionIndex serverOptionIndex, Logger interactionLogger) {
		this.serverOptionIndex = serverOptionIndex;
		this.interactionLogger = interactionLogger;
	}

	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo project, String username, ExternalCredentials credentials,
										 ConnectorConfiguration connectorCfg, CommitTreeIndex commitTreeIndex)
			throws RepositoryException, ProjectConfigurationException {
		URI url = getRepositoryUri(connectorCfg, credentials, interactionLogger);
		return GitPreviewUtils.retrieveFilesFromGit(url, connectorCfg, serverOptionIndex, credentials, false);
	}

	static URI getRepositoryUri(ConnectorConfiguration connectorCfg, ExternalCredentials credentials, Logger interactionLogger)
			throws RepositoryException, ProjectConfigurationException {
		// A missing "Repository name" option is reported as a configuration error. The value is
		// parsed into a repository identifier before any network call is made.
		BitbucketServerRepositoryIdentifier repositoryIdentifier = Optional.ofNullable(connectorCfg.getOptionValue("Repository name"))
				.map(BitbucketServerRepositoryIdentifier::fromRepositoryName)
				.orElseThrow(() -> new ProjectConfigurationException("Repository name is null."));
		// A new client is built on each call from the account's server URI and login; nothing is
		// kept between calls.
		BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username, credentials.password, interactionLogger);

			try {
				// If the server returns the repository without an HTTP clone URL, the call fails
				// with a repository error that names the identifier.
				String httpCloneUrl = client.getBitbucketRepository(repositoryIdentifier).getHttpCloneUrl().orElseThrow(() -> new RepositoryException("Could not retrieve clone URL for repository: " + repositoryIdentifier));
				return UrlUtils.parseUri(httpCloneUrl);
			} catch (URISyntaxException e) {
				throw new ProjectConfigurationException("Invalid repository url: " + e.getMessage(), e);
			} catch (ServiceCallException e) {
				throw new RepositoryException(e);
			}
	}

}
