/*
 * Lists the files of a Gerrit project's repository. fetchFiles reads the Gerrit project name from
 * the connector configuration and joins the path "a/<project>" onto the URI from the credentials.
 * It then passes that URI, the connector settings, the server options and the credentials to
 * GitPreviewUtils, which does the actual retrieval.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.util.Collection;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;

/** Reads the files of a Gerrit project's git repository. */
public class GerritFilesRetriever implements IFilesRetriever {

	/**
	 * Only passed on to GitPreviewUtils.retrieveFilesFromGit; this class reads nothing from it.
	 */
	private final ServerOptionIndex serverOptionIndex;

	public GerritFilesRetriever(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration,
			CommitTreeIndex foreignCommitTreeIndex) throws RepositoryException, ProjectConfigurationException {
		String projectName = GerritRepositoryConnectorDescriptor
				.getGerritProjectName(connectorConfiguration);
		// The segment "a" is joined in front of the project name, so a project named p yields the
		// path a/p on the credentials' URI.
		URI location = GitRepositoryConnector.adjustGitUrlAndConvertToUri(credentials.uri,
				UniformPathUtils.concatenate("a", projectName));
		return GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration, serverOptionIndex, credentials,
				true);
	}

}
