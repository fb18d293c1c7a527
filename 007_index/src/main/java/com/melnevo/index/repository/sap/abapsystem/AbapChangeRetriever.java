package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Retrieves a {@link com.melnevo.index.repository.IRepositoryConnection} for the
 * {@link com.melnevo.index.repository.sap.abapsystem.AbapRepositoryConnector} and then retrieves a list of
 * repository changes from that connection.
 */
public class AbapChangeRetriever extends RepositoryChangeRetrieverBase {

	@StepParameterObject
	private final AbapRepositoryConnector connector = new AbapRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		// The connection identifier comes from the connector's base parameters, so it matches the
		// connection created above.
		return connector.getBaseParameters().getConnectionIdentifier();
	}

	@Override
	protected void storeConnectorDownStatus(RepositoryException e) throws StorageException {
		// connector status is not stored for this connector
	}

	@Override
	protected void storeConnectorUpStatus() throws StorageException {
		// connector status is not stored for this connector
	}
}
