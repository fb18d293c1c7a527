/*
 * Provides the GitHub connection to the generic change persister. A connector field, marked as a
 * step parameter object, creates the repository connection from this step's profiling monitor and
 * parallel task executor, and its base parameters supply the connection identifier.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/** Persists the changes of a GitHub repository for a given configuration */
public class GitHubChangePersister extends RepositoryChangePersisterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameterObject
	private final GitHubRepositoryConnector connector = new GitHubRepositoryConnector(LOGGER);

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Passes this step itself along with its monitor and executor.
		return this.connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return this.connector.getBaseParameters().getConnectionIdentifier();
	}

}
