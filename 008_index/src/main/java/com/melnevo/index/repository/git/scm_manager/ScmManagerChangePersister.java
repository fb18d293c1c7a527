/*
 * Gives the base change-persisting step an SCM-Manager repository connection and its identifier.
 * Both come from one connector field that holds the step's parameters.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.solmerio.engine.index.shared.RepositoryException;

/** Implementation of {@link RepositoryChangePersisterBase} for ScmManager. */
public class ScmManagerChangePersister extends RepositoryChangePersisterBase {

	@StepParameterObject
	private final ScmManagerRepositoryConnector connector = new ScmManagerRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The connection receives this persister together with the profiling monitor and parallel
		// task executor that the base class provides.
		return this.connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// The identifier is read from the same connector instance that creates the connection
		// above.
		return this.connector.getBaseParameters().getConnectionIdentifier();
	}
}
