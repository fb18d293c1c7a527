/*
 * Change-persisting analysis step for TFS, which gets its repository connection and connection
 * identifier from its own TfsRepositoryConnector.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/** Change persister for TFS. */
public class TfsChangePersister extends RepositoryChangePersisterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Each step instance owns its own connector, built with this class's logger as the interaction
	 * logger.
	 */
	@StepParameterObject
	private final TfsRepositoryConnector connector = new TfsRepositoryConnector(LOGGER);

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The step passes itself as the cancelable, along with its profiling monitor and parallel
		// task executor.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
