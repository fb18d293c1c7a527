/*
 * Lists the files below the analyzed base path of a TFVC repository. The constructor stores the
 * configuration and account. Each fetchFiles call opens its own connection, derives the base path
 * from the path suffix, default branch, branch path suffix and non-branched options, and lists the
 * files under that path.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.tfs.ITfsConnection;
import com.melnevo.core.tfs.TfsConnectionFactory;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.util.Collection;
import java.util.Objects;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/** Retrieves the files below the base path of the repository connected by the given configuration */
public final class TfsFilesRetriever implements IFilesRetriever {

	/**
	 * Both fields are set once in the constructor and reused by every fetchFiles call.
	 */
	private final @NonNull ExternalAccount credentials;
	private final @NonNull ConnectorConfiguration connectorConfiguration;

	public TfsFilesRetriever(@NonNull ConnectorConfiguration connectorConfiguration,
			@NonNull ExternalAccount credentials) {
		this.credentials = credentials;
		this.connectorConfiguration = connectorConfiguration;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		// The connection lives only for this call and is closed even if listing fails.
		try (ITfsConnection connection = TfsConnectionFactory.createWithExternalAccount(credentials)) {
			String basePath = getBasePathFromConnectorConfig(connectorConfiguration);
			return connection.versionControl().listFilesForRepositoryPath(basePath);
		}
	}

	/**
	 * Collects the four options TfsRepositoryUtils.getBasePath needs to build the path that is
	 * listed.
	 */
	private static String getBasePathFromConnectorConfig(ConnectorConfiguration connectorConfiguration) {
		// A missing "Path suffix" throws NullPointerException. Otherwise a trailing slash is
		// ensured, so "$/Project" becomes "$/Project/".
		String pathSuffix = StringUtils.ensureEndsWith(
				Objects.requireNonNull(connectorConfiguration.getOptionValue("Path suffix")),
				"/");
		String defaultBranchName = connectorConfiguration
				.getOptionValue("Default branch name");
		String branchPathSuffix = connectorConfiguration
				.getOptionValue(TfsRepositoryConnectorDescriptor.BRANCH_PATH_SUFFIX_OPTION);
		// Boolean.parseBoolean yields false for a missing option or any value other than "true",
		// ignoring case, so branched mode is the fallback.
		boolean nonBranchedMode = Boolean.parseBoolean(
				connectorConfiguration.getOptionValue(TfsRepositoryConnectorDescriptor.NON_BRANCHED_MODE_OPTION));
		return TfsRepositoryUtils.getBasePath(pathSuffix, defaultBranchName, branchPathSuffix, nonBranchedMode);
	}
}
