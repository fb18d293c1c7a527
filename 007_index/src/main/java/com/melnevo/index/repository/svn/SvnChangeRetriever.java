/*
 * Supplies the SVN-specific hooks of the generic change retriever base, all built on one connector
 * that is filled in as a step parameter object. The hooks open a connection, report its
 * identifier, and query the newest revision of the default branch.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import org.solmerio.engine.index.shared.RepositoryException;
import org.tmatesoft.svn.core.SVNException;

/**
 * A {@link SvnChangeRetriever} contains the change information for all revisions of a SVN repository.
 */
public class SvnChangeRetriever extends RepositoryChangeRetrieverBase {

	/** Connection parameters for svn. */
	@StepParameterObject
	private final SVNRepositoryConnector connector = new SVNRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

	@Override
	protected String getLatestRevisionForDefaultBranch() throws RepositoryException {
		// Opens its own connection instead of using the one from createRepositoryConnection, and
		// keeps the concrete SVN type so the SVN-only revision query can be called.
		SVNRepositoryConnection svnRepositoryConnection = connector.createConnection(getProfilingMonitor(), this);
		try {
			return svnRepositoryConnection.getLatestRevisionForDefaultBranch();
		} catch (SVNException exception) {
			// Wraps the SVN library's checked exception in the RepositoryException that the
			// overridden signature declares.
			throw new RepositoryException(exception);
		}
	}
}
