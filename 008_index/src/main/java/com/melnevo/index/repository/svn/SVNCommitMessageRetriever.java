/*
 * Fetches the messages of the ten newest log entries on one SVN branch. The repository URI is the
 * account URI plus the path suffix, and it opens an SVNRepository session with the account
 * credentials. A separate branch URI, built from that URI, the branches directory and the branch
 * name, selects which path's log is read. Any SVNException is wrapped in a RepositoryException.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.retrievers.ICommitMessagesRetriever;

import java.util.List;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Retrieves the most recent commit messages for a specific branch of an SVN
 * repository.
 */
public class SVNCommitMessageRetriever implements ICommitMessagesRetriever {

	/** {@inheritDoc} */
	@Override
	public List<String> fetchCommitMessages(String branch, boolean projectExists, String userCodeAlias,
											ExternalAccount externalAccount, ConnectorConfiguration connectorConfiguration) throws RepositoryException {
		String repositoryUri = UniformPathUtils.concatenate(externalAccount.uri,
				connectorConfiguration.getOptionValue("Path suffix"));
		String branchUri = SVNUtils.createBranchUri(repositoryUri,
				connectorConfiguration.getOptionValue("Branches directory"), branch);

		try {
			// The session is rooted at the repository and not at the branch, so the branch URI is
			// passed separately as the log target.
			SVNRepository repository = SVNUtils.createRepository(repositoryUri, externalAccount.username,
					externalAccount.password);
			// Stream.toList returns an unmodifiable list that keeps the order of the returned log
			// entries.
			return SVNUtils.getLatestLogEntries(branchUri, repository, 10).stream()
					.map(SVNLogEntry::getMessage)
					.toList();
		} catch (SVNException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

}
