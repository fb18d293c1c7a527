/*
 * Lists the files in the local Git repository behind an SAP connection, for commit previews.
 * fetchFiles resolves the connector's "SAP connection" option to a repository URI, using the
 * server options in the index passed to the constructor. It fails early if that directory is
 * missing. It then lists the files through GitPreviewUtils on branch master and drops DDIC files
 * that AbapGitRepositoryConnection treats as SAP-delivered.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.MelnevoGitCredentialsProvider;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Retrieves files from Git for creating previews of commits.
 */
public class AbapFilesRetriever implements IFilesRetriever {

	protected final ServerOptionIndex serverOptionIndex;

	public AbapFilesRetriever(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	public Collection<String> fetchFiles(
			ProjectMetaInfo projectMetaInfo, String username,
			ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration,
			CommitTreeIndex foreignCommitTreeIndex)
			throws RepositoryException, ProjectConfigurationException, StorageException {

		String sapConnectionIdentifier = connectorConfiguration.getOptionValue(
				"SAP connection");
		URI location = AbapRepositoryConnector.getRepositoryUri(
				sapConnectionIdentifier, serverOptionIndex);

		// git location doesn't exist
		if (!new File(location).exists()) {
			// A missing directory is reported here as a RepositoryException, before any Git
			// access. new File(URI) also requires the URI to use the file scheme.
			throw new RepositoryException(
					"There is no git repository at the expected location " + location + ". " +
							"If you are updating the Melnevo Server, you need to copy/link the sap.abap.system directory from the previous Melnevo to keep those commits. "
							+
							"If you set up a new instance, the next invocation of the SAP synchronization should create the git repository and make this error disappear."
			);
		}

		// The repository is read from the local file system, so an empty credentials provider is
		// passed instead of the given credentials.
		MelnevoGitCredentialsProvider melnevoGitCredentialsProvider = GitUtils.createEmptyCredentialsProvider();

		// This changes the caller's connector configuration, and the change stays after the call
		// returns.
		connectorConfiguration.setOptionValue("Default branch name", "master");

			List<String> allFiles = GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration, serverOptionIndex,
					melnevoGitCredentialsProvider, false);

			// A plain name like "MARA.abap_ddic" is removed because its first letter is neither Y
			// nor Z, while "ZTAB.abap_ddic" is kept.
			allFiles.removeIf(AbapGitRepositoryConnection::isDdicFileFromSAP);
		return allFiles;
	}
}
