/*
 * Lists the files of a Gitea repository for preview. It resolves the clone URI from the stored
 * connector configuration and account, then hands the URI, the configuration, the server options
 * and the account to the shared Git preview utility. All inputs are fixed at construction, so
 * every fetchFiles call repeats the same URI resolution and retrieval.
 */
package com.melnevo.index.repository.git.gitea;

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

public final class GiteaFilesRetriever implements IFilesRetriever {

	@NonNull
	private final Logger logger;

	@NonNull
	private final ServerOptionIndex serverOptionIndex;

	@NonNull
	private final ConnectorConfiguration connectorConfiguration;

	@NonNull
	private final ExternalAccount credentials;

	public GiteaFilesRetriever(@NonNull ServerOptionIndex serverOptionIndex, @NonNull ConnectorConfiguration connectorConfiguration,
							   @NonNull ExternalAccount credentials, @NonNull Logger logger) {
		this.serverOptionIndex = serverOptionIndex;
		this.connectorConfiguration = connectorConfiguration;
		this.credentials = credentials;
		this.logger = logger;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles()
			throws RepositoryException, ProjectConfigurationException {
		// The URI is resolved again on each call instead of being kept in a field. The trailing
		// false is a fixed flag passed unchanged to the Git preview utility.
		return GitPreviewUtils.retrieveFilesFromGit(
				GiteaUtils.getRepositoryCloneUri(connectorConfiguration, credentials, logger), connectorConfiguration,
				serverOptionIndex, credentials, false);
	}
}
