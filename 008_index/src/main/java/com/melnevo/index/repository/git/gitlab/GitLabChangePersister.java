/*
 * Adapts the shared change-persisting step to GitLab by supplying a connection and its identifier,
 * both taken from one connector instance.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Persists the changes for a given GitLab repository in terms of transaction
 * details in a database.
 */
public class GitLabChangePersister extends RepositoryChangePersisterBase {

	@StepParameterObject
	private final GitLabRepositoryConnector connector = new GitLabRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Passes this step's profiling monitor, the step itself and its parallel task executor to
		// the connector that builds the connection.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// Comes from the base parameters of the same connector that builds the connection.
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
