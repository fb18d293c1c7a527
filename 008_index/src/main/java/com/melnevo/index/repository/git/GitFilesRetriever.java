/*
 * Lists the files of a Git repository for a preview. The location comes from the credentials' URI
 * joined with the connector's "Path suffix" option.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.IFilesRetriever;

import java.util.Collection;

import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.NonNull;

/**
 * Holds only the server options and keeps no per-call state, so one instance can serve repeated
 * calls.
 */
public final class GitFilesRetriever implements IFilesRetriever {
	private final @NonNull ServerOptionIndex serverOptionIndex;

	public GitFilesRetriever(@NonNull ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration,
			CommitTreeIndex foreignCommitTreeIndex) throws RepositoryException, ProjectConfigurationException {
		// The URI is built the same way as in GitCommitMessagesRetriever. The project info,
		// username and foreign commit tree index are not used, and the trailing flag is false.
		return GitPreviewUtils.retrieveFilesFromGit(
				GitRepositoryConnector.adjustGitUrlAndConvertToUri(
						credentials.uri,
						connectorConfiguration.getOptionValue("Path suffix")
				), connectorConfiguration, serverOptionIndex, credentials, false);
	}
}
