/*
 * Runs the inherited change-retrieval step against TFS Version Control. It supplies the base class
 * with connections and a connection identifier taken from a TfsRepositoryConnector whose
 * parameters belong to this step. A StackOverflowError raised while connecting or while running
 * the step is caught, its stack trace trimmed, and rethrown wrapped in a regular exception.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryNeedsRescheduleException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.error.ExceptionUtils;

/**
 * Retrieves the changes of a given TFS Version Control repository.
 * <p>
 * Configuration for this list is handled via the analysis configuration.
 */
public class TfsChangeRetriever extends RepositoryChangeRetrieverBase {

	/**
	 * Also handed to the connector as its interaction logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameterObject
	private final TfsRepositoryConnector connector = new TfsRepositoryConnector(LOGGER);

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		try {
			// Each call builds a new connection, with this step's profiling monitor and this step
			// as the cancelable.
			return connector.createConnection(getProfilingMonitor(), this);
		} catch (StackOverflowError e) {
			// The trace of a stack overflow can be very long; trimming it before wrapping keeps
			// the logged exception readable.
			ExceptionUtils.trimStackOverFlowTrace(e);
			throw new RepositoryException(e.toString(), e);
		}
	}

	@Override
	protected CommitDescriptor executeAndReturnCommitResult()
			throws StorageException, RepositoryNeedsRescheduleException,
			RescheduleRequestedException {
		try {
			// Only StackOverflowError is intercepted; every declared exception passes through
			// unchanged.
			return super.executeAndReturnCommitResult();
		} catch (StackOverflowError e) {
			// rethrown as unchecked exception with a trimmed stack trace
			ExceptionUtils.trimStackOverFlowTrace(e);
			throw new RuntimeException(e.toString(), e);
		}
	}

	@Override
	protected String getConnectionIdentifier() {
		// Taken from the connector's base parameters, so it matches the connection those
		// parameters produce.
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
