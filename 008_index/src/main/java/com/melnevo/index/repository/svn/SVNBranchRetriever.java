/*
 * Lists the branch names of an SVN repository and always adds trunk to them. The location is the
 * account URI joined with the configured path suffix and then the branches directory. SVNUtils
 * lists that directory's entries with the account credentials. Any SVNException is rethrown as a
 * RepositoryException.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.util.Set;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * Retrieves the branches from an SVN repository.
 */
public class SVNBranchRetriever implements IBranchRetriever {

	/** {@inheritDoc} */
	@Override
	public Set<String> fetchBranches(boolean projectExists, String userCodeAlias,
									 ExternalAccount externalAccount, ConnectorConfiguration connectorConfiguration) throws RepositoryException {
		String uri = UniformPathUtils.concatenate(externalAccount.uri,
				connectorConfiguration.getOptionValue("Path suffix"));

		try {
			// parseURIEncoded expects an already encoded URI, so a malformed result raises an
			// SVNException here.
			SVNURL repositoryURL = SVNURL.parseURIEncoded(UniformPathUtils
					.concatenate(uri, connectorConfiguration.getOptionValue("Branches directory")));

			Set<String> branches = SVNUtils.listFilesInDirectory(externalAccount.username,
					externalAccount.password, repositoryURL);
			// Trunk is added by hand. Because the result is a Set, a branch directory also named
			// trunk still gives only one entry.
			branches.add("trunk");
			return branches;
		} catch (SVNException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}
}
