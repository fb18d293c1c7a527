/*
 * Lists the files of a Gitea repository. It derives the clone URI from the connector configuration
 * and the credentials, then lets the shared Git preview helper read the file list. The server
 * option index given at construction is passed through to that helper on every call.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;

import java.net.URI;
import java.util.Collection;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.sonar.api.utils.Preconditions;

/**
 * Retrieves the list of files in the Gitea repository.
 */
public class GiteaFilesRetriever implements IFilesRetriever {

	private final Logger interactionLogger;

	private final ServerOptionIndex serverOptionIndex;

	public GiteaFilesRetriever(
			ServerOptionIndex serverOptionIndex,
			Logger interactionLogger
	) {
		this.serverOptionIndex = serverOptionIndex;
		this.interactionLogger = interactionLogger;
	}

	@Override
	public Collection<String> fetchFiles(
			ProjectMetaInfo projectMetaInfo,
			String username,
			@Nullable ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration,
			CommitTreeIndex foreignCommitTreeIndex
	) throws RepositoryException, ProjectConfigurationException, StorageException {
		// Credentials are required despite the nullable annotation, and the check fails before any
		// URI is built.
		Preconditions.checkArgument(credentials != null);
		URI uri = GiteaUtils.getRepositoryCloneUri(connectorConfiguration, credentials, interactionLogger);
		// Passes the whole credentials object rather than only its username and password, together
		// with the connector configuration and a fixed false flag.
		return GitPreviewUtils.retrieveFilesFromGit(uri, connectorConfiguration, serverOptionIndex, credentials, false);
	}
}
