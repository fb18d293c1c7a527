/*
 * Connects the shared change-retrieval base to GitHub by handing connection creation and
 * identification to a single GitHubRepositoryConnector field.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Repository change retriever using the GitHub repository connector.
 */
public class GitHubChangeRetriever extends RepositoryChangeRetrieverBase {

	/**
	 * Logger shared with the connector, which receives it at construction.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The repository connector this retriever works on. */
	@StepParameterObject
	private final GitHubRepositoryConnector connector = new GitHubRepositoryConnector(LOGGER);

	/**
	 * Passes this retriever's profiling monitor and the retriever itself to the connector, which
	 * performs the setup and may throw the RepositoryException.
	 */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this);
	}

	/**
	 * Read from the connector's base parameters rather than stored here.
	 */
	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
