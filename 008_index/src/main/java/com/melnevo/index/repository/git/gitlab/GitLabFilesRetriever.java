/*
 * Lists the files of a GitLab repository. It resolves the configured repository path to its HTTP
 * clone URI through the GitLab REST API, then reads the file list from git at that URI.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;

import java.util.Collection;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.NonNull;

/** Retrieves all the file names for a GitLab repository (status - all). */
public final class GitLabFilesRetriever implements IFilesRetriever {

	private final @NonNull ServerOptionIndex serverOptionIndex;
	private final @NonNull Logger interactionLogger;

	public GitLabFilesRetriever(@NonNull ServerOptionIndex serverOptionIndex, @NonNull Logger interactionLogger) {
		this.serverOptionIndex = serverOptionIndex;
		this.interactionLogger = interactionLogger;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration,
			CommitTreeIndex foreignCommitTreeIndex) throws RepositoryException, ProjectConfigurationException {
		// The server options, connector configuration and credentials are passed on to the git
		// listing. API failures while resolving the URI surface as RepositoryException before any
		// git access.
		return GitPreviewUtils.retrieveFilesFromGit(
				GitLabGitUtils.getRepositoryUri(connectorConfiguration, credentials, interactionLogger),
				connectorConfiguration,
				serverOptionIndex,
				credentials,
				false);
	}
}
