/*
 * Persists the changes of a Bitbucket Server repository through the base persister. It supplies a
 * connection and an identifier, both taken from a connector object that is filled in from step
 * parameters.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Persists identified changes of a Bitbucket Server repository.
 */
public class BitbucketServerChangePersister extends RepositoryChangePersisterBase {

	/** The repository connector. */
	@StepParameterObject
	private final BitbucketServerRepositoryConnector connector = new BitbucketServerRepositoryConnector();

	/**
	 * The connection receives the step's profiling monitor and parallel task executor, with the
	 * step itself passed in between them. The identifier below comes from the connector's base
	 * parameters.
	 */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
