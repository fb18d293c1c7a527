/*
 * Adapts SVN access to the shared change-persisting base: the one connector field supplies new
 * connections, the connection identifier and the default branch's latest revision, each built from
 * the same connector settings.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.solmerio.engine.index.shared.RepositoryException;
import org.tmatesoft.svn.core.SVNException;

/**
 * Persists the change history of an SVN repository.
 */
public class SvnChangePersister extends RepositoryChangePersisterBase {

	@StepParameterObject
	private final SVNRepositoryConnector connector = new SVNRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

	@Override
	protected String getLatestRevisionForDefaultBranch() throws RepositoryException {
		// Builds its own typed connection rather than using createRepositoryConnection, since only
		// SVNRepositoryConnection offers getLatestRevisionForDefaultBranch.
		SVNRepositoryConnection connection = connector.createConnection(getProfilingMonitor(),
				this, getParallelTaskExecutor());
		try {
			return connection.getLatestRevisionForDefaultBranch();
		} catch (SVNException e) {
			// Wraps the SVN failure so callers see only the RepositoryException this override
			// declares.
			throw new RepositoryException(e);
		}
	}
}
