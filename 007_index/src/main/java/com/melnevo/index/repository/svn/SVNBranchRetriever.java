/*
 * Lists the branch names of an SVN repository: the entries of the configured branches directory,
 * read with the account's credentials, plus trunk.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.IBranchRetriever;

import java.util.Set;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * Branch retriever for SVN.
 */
public class SVNBranchRetriever implements IBranchRetriever {
	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException {
		// The account URI joined with the "Path suffix" option is the project root; the branches
		// directory is appended to it below.
		String uri = UniformPathUtils.concatenate(credentials.uri,
				connectorConfiguration.getOptionValue("Path suffix"));
		try {
			SVNURL repositoryURL = SVNURL.parseURIEncoded(
					UniformPathUtils.concatenate(uri,
							connectorConfiguration.getOptionValue("Branches directory")));
			Set<String> branches = SVNUtils.listFilesInDirectory(credentials.username, credentials.password, repositoryURL);
			// Trunk is not located inside the branches directory, so it is added to the listed
			// names explicitly.
			branches.add("trunk");
			return branches;
		} catch (SVNException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}
}
