/*
 * Recursively lists every file under one SVN location, using a connector configuration and account
 * fixed at construction. fetchFiles first builds the URL with getSvnUrlFromConnector, then parses
 * it and passes it to SVNUtils with the account's username and password. Any SVNException from
 * parsing or listing is rethrown as a RepositoryException.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.util.Collection;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * This IFilesRetriever takes in a Connector Configuration and fetches the files
 * from the SVN Repository.
 */
public final class SVNFilesRetriever implements IFilesRetriever {

	@NonNull
	private final ConnectorConfiguration connectorConfiguration;
	@NonNull
	private final ExternalAccount credentials;

	public SVNFilesRetriever(
			@NonNull ConnectorConfiguration connectorConfiguration,
			@NonNull ExternalAccount externalAccount) {
		this.credentials = externalAccount;
		this.connectorConfiguration = connectorConfiguration;
	}

	/** {@inheritDoc} */
	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException {
		try {
			String svnUrl = getSvnUrlFromConnector(credentials.uri, connectorConfiguration);
			SVNURL repositoryURL = SVNURL.parseURIEncoded(svnUrl);

			return SVNUtils.listFilesInDirectoryRecursively(credentials.username, credentials.password,
					repositoryURL);
		} catch (SVNException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	/**
	 * Joins, in order, the account URI without its trailing slash, the path suffix, the branches
	 * directory and the branch name. Each part that the rules below clear is passed as null.
	 */
	private static String getSvnUrlFromConnector(String svnUrlWithoutPos, ConnectorConfiguration connectorConfig) {
		String branchName = connectorConfig.getOptionValue("Default branch name");
		String branchesDir = connectorConfig.getOptionValue("Branches directory");
		// Trunk is handled apart from the branches directory, so for trunk only the branch name is
		// kept.
		if ("trunk".equals(branchName)) {
			branchesDir = null;
		}
		// Boolean.parseBoolean gives false for null or any text other than true, ignoring case. In
		// that case both branch parts are cleared, whatever branch is configured.
		if (!Boolean.parseBoolean(connectorConfig.getOptionValue("Enable branch analysis"))) {
			branchName = null;
			branchesDir = null;
		}
		return UniformPathUtils.concatenate(
				StringUtils.stripSuffix(svnUrlWithoutPos, "/"),
				connectorConfig.getOptionValue("Path suffix"),
				branchesDir, branchName);
	}
}
