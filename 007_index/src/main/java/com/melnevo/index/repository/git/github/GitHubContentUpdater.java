/*
 * Repository content updater for GitHub that delegates connection creation and the connection
 * identifier to a GitHub repository connector.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryContentUpdaterBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * GitHub updater.
 */
public class GitHubContentUpdater extends RepositoryContentUpdaterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The connector is created with this class's logger and marked as a step-parameter object, and
	 * both overrides read from it.
	 */
	@StepParameterObject
	private final GitHubRepositoryConnector connector = new GitHubRepositoryConnector(LOGGER);

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Passes the profiling monitor and this updater to the connector, which builds the
		// connection.
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
