/*
 * Lists the files of a TFVC repository. It derives a base path from the connector options, opens a
 * TfsConnection with the given credentials, and lets TfsRepositoryUtils list the files under that
 * path; the connection is closed when the listing returns or throws.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.tfs.TfsConnection;
import com.melnevo.index.repository.IFilesRetriever;

import java.util.Collection;
import java.util.Objects;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

public class TfsFilesRetriever implements IFilesRetriever {

	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
			ExternalCredentials externalCredentials,
			ConnectorConfiguration connectorConfiguration, CommitTreeIndex foreignCommitTreeIndex) throws ProjectConfigurationException, RepositoryException {

		try (TfsConnection tfsHTTPConnection = new TfsConnection(externalCredentials)) {

			String basePath = getBasePathFromConnectorConfig(connectorConfiguration);
			return TfsRepositoryUtils.listFilesForRepositoryPath(basePath,
					tfsHTTPConnection.getVersionControlClient());
		}
	}

	/**
	 * Builds the base path from four options: "Path suffix", "Default branch name", "Branch path
	 * suffix" and "Non-branched mode".
	 */
	private static String getBasePathFromConnectorConfig(ConnectorConfiguration connectorConfiguration) {

		// "Path suffix" is required: a missing value throws NullPointerException, and a value such
		// as "$/Proj" becomes "$/Proj/".
		String pathSuffix = StringUtils.ensureEndsWith(
				Objects.requireNonNull(connectorConfiguration.getOptionValue("Path suffix")),
				"/");
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		String branchPathSuffix = connectorConfiguration.getOptionValue("Branch path suffix");
		// Boolean.parseBoolean returns false for null and for any text other than "true" in any
		// letter case.
		boolean nonBranchedMode = Boolean.parseBoolean(connectorConfiguration.getOptionValue("Non-branched mode"));
		return TfsRepositoryUtils.getBasePath(pathSuffix, defaultBranchName, branchPathSuffix, nonBranchedMode);
	}
}
