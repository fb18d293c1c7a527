/*
 * Lists the relative file names of an SCM-Manager repository. It resolves the clone URI through
 * the SCM-Manager API, then reads the files with the shared Git preview utilities. All inputs are
 * fixed at construction, and each fetchFiles call repeats the URI lookup.
 */
package com.melnevo.index.repository.git.scm_manager;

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

/** Gathers the list of relative filenames from ScmManager Git */
public final class ScmManagerFilesRetriever implements IFilesRetriever {

	private final @NonNull ServerOptionIndex serverOptionIndex;

	private final @NonNull Logger logger;

	private final @NonNull ConnectorConfiguration connectorConfiguration;

	private final @NonNull ExternalAccount credentials;

	public ScmManagerFilesRetriever(
			@NonNull ServerOptionIndex serverOptionIndex,
			@NonNull ConnectorConfiguration connectorConfiguration,
			@NonNull ExternalAccount credentials,
			@NonNull Logger logger
	) {
		this.serverOptionIndex = serverOptionIndex;
		this.connectorConfiguration = connectorConfiguration;
		this.credentials = credentials;
		this.logger = logger;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		// The same credentials serve both the API lookup and the Git access. The connector
		// configuration must hold a repository path, or the lookup throws
		// ProjectConfigurationException before Git is contacted.
		return GitPreviewUtils.retrieveFilesFromGit(
				ScmManagerGitUtils.getRepositoryUri(credentials, connectorConfiguration, logger),
				connectorConfiguration, serverOptionIndex, credentials, false);
	}
}
