/*
 * Content-update step for Bitbucket Server. The base class performs the update, and this subclass
 * gives it a repository connection and connection identifier, both taken from one connector
 * configured through step parameters.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryContentUpdaterBase;

import org.solmerio.engine.index.shared.RepositoryException;

public class BitbucketServerContentUpdater extends RepositoryContentUpdaterBase {

	@StepParameterObject
	private final BitbucketServerRepositoryConnector connector = new BitbucketServerRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Passes the step itself, together with its profiling monitor, when opening the
		// connection.
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
