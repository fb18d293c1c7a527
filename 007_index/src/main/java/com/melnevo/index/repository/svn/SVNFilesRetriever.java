/*
 * Lists every file of an SVN project recursively, below the URL of its default branch, or below
 * the project root when branch analysis is disabled.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.repository.IFilesRetriever;

import java.util.Collection;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

public class SVNFilesRetriever implements IFilesRetriever {
	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration, CommitTreeIndex foreignCommitTreeIndex) throws RepositoryException {
		try {
			String svnUrl = getSvnUrlFromConnector(credentials.uri, connectorConfiguration);
			SVNURL repositoryURL = SVNURL.parseURIEncoded(svnUrl);
			return SVNUtils.listFilesInDirectoryRecursively(credentials.username, credentials.password, repositoryURL);
		} catch (SVNException e) {
			// SVN errors, such as a malformed URL, surface as RepositoryException carrying the SVN
			// message.
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	/**
	 * Builds the listing URL from the account URI, path suffix, branches directory and default
	 * branch name; e.g. branch "rel1" yields the root/branches/rel1 path, while branch "trunk"
	 * drops the branches directory, yielding root/trunk.
	 */
	private static String getSvnUrlFromConnector(String uri, ConnectorConfiguration connectorConfiguration) {
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		String branchesDirectory = connectorConfiguration.getOptionValue("Branches directory");
		if ("trunk".equals(defaultBranchName)) {
			// trunk is not located inside the branches directory
			branchesDirectory = null;
		}
		// Only the exact string "false" disables branching; both segments are then nulled, so the
		// URL is the project root itself.
		if (connectorConfiguration.getOptionValue("Enable branch analysis").equals("false")) {
			defaultBranchName = null;
			branchesDirectory = null;
		}
		return UniformPathUtils.concatenate(StringUtils.stripSuffix(uri, "/"), connectorConfiguration.getOptionValue("Path suffix"),
				branchesDirectory, defaultBranchName);

	}
}
