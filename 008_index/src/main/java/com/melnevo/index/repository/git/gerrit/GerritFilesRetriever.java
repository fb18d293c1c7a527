/*
 * Lists the files of a Gerrit project's Git repository for preview, using the server options,
 * connector configuration and account fixed at construction. fetchFiles builds the repository URI
 * from the account URI plus "a" and the Gerrit project name, then hands it to GitPreviewUtils with
 * the same configuration and credentials.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.net.URI;
import java.util.Collection;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.jspecify.annotations.NonNull;

public final class GerritFilesRetriever implements IFilesRetriever {

	/**
	 * Passed through unchanged to the Git preview call; this class does not read it itself.
	 */
	private final @NonNull ServerOptionIndex serverOptionIndex;

	private final @NonNull ConnectorConfiguration connectorConfiguration;

	private final @NonNull ExternalAccount credentials;

	public GerritFilesRetriever(@NonNull ServerOptionIndex serverOptionIndex,
								@NonNull ConnectorConfiguration connectorConfiguration,
								@NonNull ExternalAccount credentials) {
		this.serverOptionIndex = serverOptionIndex;
		this.connectorConfiguration = connectorConfiguration;
		this.credentials = credentials;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		String projectName = GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration);
		// Built on each call, so changes to the project name option are picked up the next time
		// files are fetched.
		URI location = GitRepositoryConnector.adjustGitUrlAndConvertToUri(credentials.uri,
				UniformPathUtils.concatenate("a", projectName));
		// The configuration and credentials given at construction are forwarded along with the URI
		// built from them.
		return GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration, serverOptionIndex, credentials,
				true);
	}
}
