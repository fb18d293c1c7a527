/*
 * Lists a Bitbucket Server repository's files from Git. It resolves the clone URI with the stored
 * credentials, then passes that URI, the configuration, the server options and the credentials to
 * the shared Git preview helper.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.util.Collection;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.NonNull;

/** A {@link IFilesRetriever} for Bitbucket Server. */
public final class BitbucketServerFilesRetriever implements IFilesRetriever {
	/**
	 * All four values are fixed at construction, so every fetchFiles call uses the same
	 * configuration and account.
	 */
	private final @NonNull ServerOptionIndex serverOptionIndex;
	private final @NonNull Logger interactionLogger;
	private final @NonNull ConnectorConfiguration connectorConfiguration;
	private final @NonNull ExternalAccount credentials;

	public BitbucketServerFilesRetriever(@NonNull ServerOptionIndex serverOptionIndex,
										 @NonNull ConnectorConfiguration connectorConfiguration, @NonNull ExternalAccount credentials,
										 @NonNull Logger interactionLogger) {
		this.serverOptionIndex = serverOptionIndex;
		this.interactionLogger = interactionLogger;
		this.connectorConfiguration = connectorConfiguration;
		this.credentials = credentials;
	}

	/**
	 * The clone URI is resolved again on every call rather than once in the constructor. The final
	 * false is passed through to the helper as given.
	 */
	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		return GitPreviewUtils
				.retrieveFilesFromGit(BitbucketDataCenterGitUtils.getRepositoryUri(connectorConfiguration, credentials, interactionLogger),
						connectorConfiguration, serverOptionIndex, credentials, false);
	}
}
