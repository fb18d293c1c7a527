/*
 * Supplies the change-retrieval base with a Gerrit connection; the connector field is filled as a
 * step parameter object and both overrides read from it.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Retrieves changes from Gerrit repositories.
 */
public class GerritChangeRetriever extends RepositoryChangeRetrieverBase {

	@StepParameterObject
	private final GerritRepositoryConnector connector = new GerritRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call opens a new connection from the connector, passing this step and its profiling
		// monitor.
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
