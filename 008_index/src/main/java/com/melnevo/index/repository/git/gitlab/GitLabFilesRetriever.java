package com.melnevo.index.repository.git.gitlab;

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

/** Retrieves all the file names for a GitLab repository (status - all). */
public final class GitLabFilesRetriever implements IFilesRetriever {

	private final @NonNull ServerOptionIndex serverOptionIndex;
	private final @NonNull ConnectorConfiguration connectorConfiguration;
	private final @NonNull ExternalAccount credentials;
	private final @NonNull Logger interactionLogger;

	public GitLabFilesRetriever(
			@NonNull ServerOptionIndex serverOptionIndex,
			@NonNull ConnectorConfiguration connectorConfiguration,
			@NonNull ExternalAccount credentials,
			@NonNull Logger interactionLogger) {
		this.serverOptionIndex = serverOptionIndex;
		this.connectorConfiguration = connectorConfiguration;
		this.credentials = credentials;
		this.interactionLogger = interactionLogger;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles()
			throws RepositoryException, ProjectConfigurationException {
		// The final false is passed unchanged to the git file listing; the repository URI is
		// looked up through the API first.
		return GitPreviewUtils.retrieveFilesFromGit(
				GitLabGitUtils.getRepositoryUri(connectorConfiguration, credentials, interactionLogger),
				connectorConfiguration,
				serverOptionIndex,
				credentials,
				false);
	}
}
