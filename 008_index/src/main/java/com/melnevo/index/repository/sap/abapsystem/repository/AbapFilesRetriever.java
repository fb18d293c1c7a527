/*
 * Lists the files held in the local Git repository of an ABAP connector. It resolves the
 * repository location from the SAP connection identifier and fails early if that location does not
 * exist. It then reads the file list from the master branch using an empty credentials provider,
 * and drops every path matched by isDdicFileFromSAP.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.GitPreviewUtils;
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
 * Implementation of an {@link IFilesRetriever} for Git repositories created by {@link AbapRepositoryConnectorDescriptor}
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
		String sapConnectionIdentifier = connectorConfiguration.getOptionValue(AbapRepositoryConnectorDescriptor.SAP_CONNECTION_PARAMETER_NAME);
		URI location = AbapRepositoryConnector.getRepositoryUri(sapConnectionIdentifier, serverOptionIndex);
		// Checked before any Git access, so a missing directory produces the explanatory message
		// below.
		if (!new File(location).exists()) {
			throw new RepositoryException("There is no git repository at the expected location " + location + ". If you are updating the Melnevo Server, you need to copy/link the sap.abap.system directory from the previous Melnevo to keep those commits. " + "If you set up a new instance, the next invocation of the SAP synchronization should create the git repository and make this error disappear.");
		}
		// The location is a file URI on local disk, so no credentials are supplied.
		MelnevoGitCredentialsProvider emptyCredentialsProvider = MelnevoGitCredentialsProvider.createEmptyProvider();
		// This writes into the configuration object passed to the constructor, so the default
		// branch stays set to master after the call.
		connectorConfiguration.setOptionValue("Default branch name", "master");

		List<String> allFiles = GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration,
				serverOptionIndex, emptyCredentialsProvider, false);

		// The helper's list must support removal for this step; each path for which
		// isDdicFileFromSAP returns true is removed.
		allFiles.removeIf(AbapGitRepositoryConnection::isDdicFileFromSAP);

		return allFiles;
	}
}
