/*
 * Reads the messages of the most recent commits on one branch of an SVN repository, locating the
 * branch from the account URI and the connector's path suffix and branches directory options.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.ICommitMessagesRetriever;

import java.util.List;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.io.SVNRepository;

public class SVNCommitMessageRetriever implements ICommitMessagesRetriever {

	@Override
	public List<String> fetchCommitMessages(String branchName, boolean projectExists, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration) throws RepositoryException {

		String repositoryUri = UniformPathUtils.concatenate(credentials.uri,
				connectorConfiguration.getOptionValue("Path suffix"));

		String branchUri = SVNUtils.createBranchUri(repositoryUri,
				connectorConfiguration.getOptionValue("Branches directory"), branchName);

		try {
			// The repository is opened at the project root, not at the branch; the branch URI is
			// passed separately when reading the log.
			SVNRepository repository = SVNUtils.createRepository(repositoryUri, credentials.username,
					credentials.password);

			// At most ten entries are fetched, and their messages keep the order in which SVNUtils
			// returns the entries.
			List<SVNLogEntry> latestLogEntries = SVNUtils.getLatestLogEntries(branchUri, repository, 10);

			return latestLogEntries.stream().map(SVNLogEntry::getMessage).toList();
		} catch (SVNException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}
}
