package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.util.Collection;

import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.NonNull;

public final class GitFilesRetriever implements IFilesRetriever {
	private final @NonNull ServerOptionIndex serverOptionIndex;
	private final @NonNull ConnectorConfiguration connectorConfiguration;
	private final @NonNull ExternalAccount credentials;

	public GitFilesRetriever(@NonNull ServerOptionIndex serverOptionIndex,
							 @NonNull ConnectorConfiguration connectorConfiguration,
							 @NonNull ExternalAccount credentials) {
		this.serverOptionIndex = serverOptionIndex;
		this.connectorConfiguration = connectorConfiguration;
		this.credentials = credentials;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		// The repository URL is the account URI adjusted with the connector's "Path suffix"
		// option; the final flag is always false here.
		return GitPreviewUtils.retrieveFilesFromGit(
				GitRepositoryConnector.adjustGitUrlAndConvertToUri(
						credentials.uri,
						connectorConfiguration.getOptionValue("Path suffix")
				), connectorConfiguration, serverOptionIndex, credentials, false);
	}
}
