/*
 * Reads the commit messages of one branch from a Git repository whose location comes from the
 * credentials. getRepositoryUri joins the credentials' URI with the connector's "Path suffix"
 * option, and fetchCommitMessages hands that URI, the credentials and the server options to
 * GitPreviewUtils. Subclasses can change the location through getRepositoryUri and the Gerrit flag
 * through isGerrit.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.ICommitMessagesRetriever;

import java.net.URI;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class GitCommitMessagesRetriever implements ICommitMessagesRetriever {

	protected final ServerOptionIndex serverOptionIndex;
	protected final Logger interactionLogger;

	public GitCommitMessagesRetriever(GlobalStorageSystem storageSystem, Logger interactionLogger) throws
			StorageException {
		// Opened once at construction from the global storage system. A StorageException here
		// stops construction.
		serverOptionIndex = storageSystem.openGlobalIndex(ServerOptionIndex.class);
		this.interactionLogger = interactionLogger;
	}

	@Override
	public List<String> fetchCommitMessages(String branchName, boolean projectExists, String username,
											ExternalCredentials credentials,
											ConnectorConfiguration connectorConfiguration) throws
			RepositoryException, ProjectConfigurationException {
		// projectExists and username are not consulted. The location is derived from the
		// credentials and the configuration alone.
		URI location = getRepositoryUri(credentials, connectorConfiguration);
		return GitPreviewUtils.retrieveCommitMessagesFromGit(branchName, location, connectorConfiguration,
				serverOptionIndex, credentials, isGerrit());
	}

	/**
	 * The "Path suffix" option is appended through adjustGitUrlAndConvertToUri, the same way
	 * GitFilesRetriever builds its URI.
	 */
	protected URI getRepositoryUri(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");
		return GitRepositoryConnector.adjustGitUrlAndConvertToUri(credentials.uri, pathSuffix);
	}

	/**
	 * Always false here. Subclasses override it to switch GitPreviewUtils to its Gerrit handling.
	 */
	protected boolean isGerrit() {
		return false;
	}
}
