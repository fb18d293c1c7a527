/*
 * Supplies the base change persister with Git specifics: the repository connection and its
 * identifier both come from one GitRepositoryConnector owned by the instance.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * {@link IChangePersister} for GIT.
 */
public class GitChangePersister extends RepositoryChangePersisterBase {

	/**
	 * A single connector per persister, so the connection and the identifier come from the same
	 * parameters.
	 */
	@StepParameterObject
	private final GitRepositoryConnector connector = new GitRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The persister passes itself along with the base class's profiling monitor and task
		// executor.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
