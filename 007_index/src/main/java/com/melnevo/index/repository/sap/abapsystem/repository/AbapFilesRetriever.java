/*
 * Lists the files in the local git repository kept for an SAP connection. It resolves the
 * repository location from the connector configuration and fails early with setup guidance when
 * the directory is missing. It then reads the files of the master branch through the shared git
 * preview helper and drops SAP's own DDIC files.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.MelnevoGitCredentialsProvider;
import com.melnevo.index.repository.retrievers.IFilesRetriever;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapGitRepositoryConnection;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.NonNull;

/**
 * Retrieves the files of the git repository of an SAP connection and filters
 * out technical DDIC files from SAP.
 */
public class AbapFilesRetriever implements IFilesRetriever {

	private final ServerOptionIndex serverOptionIndex;

	private final ConnectorConfiguration connectorConfiguration;

	public AbapFilesRetriever(ServerOptionIndex serverOptionIndex, ConnectorConfiguration connectorConfiguration) {
		this.serverOptionIndex = serverOptionIndex;
		this.connectorConfiguration = connectorConfiguration;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		String sapConnectionIdentifier = connectorConfiguration.getOptionValue("SAP connection");
		URI location = AbapRepositoryConnector.getRepositoryUri(sapConnectionIdentifier, serverOptionIndex);
		// Only the directory itself is checked here, not a .git subdirectory as the connector
		// checks when it opens a connection.
		if (!new File(location).exists()) {
			throw new RepositoryException(
					"There is no git repository at the expected location " + location + ". If you are updating the Melnevo Server," +
							" you need to copy/link the sap.abap.system directory from the previous Melnevo to keep those commits." +
							" If you set up a new instance, the next invocation of the SAP synchronization should create the git repository" +
							" and make this error disappear.");
		}

		// No credentials are supplied; the repository is addressed by a local file location.
		MelnevoGitCredentialsProvider emptyCredentialsProvider = GitUtils.createEmptyCredentialsProvider();
		// Writes into the caller's configuration object, so the change stays visible after this
		// call; the branch is forced to master before any files are read.
		connectorConfiguration.setOptionValue("Default branch name", "master");
		List<String> allFiles = GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration, serverOptionIndex,
				emptyCredentialsProvider, false);
		// Filtering happens after retrieval, so the returned list holds only files for which
		// isDdicFileFromSAP is false.
		allFiles.removeIf(AbapGitRepositoryConnection::isDdicFileFromSAP);
		return allFiles;
	}
}
