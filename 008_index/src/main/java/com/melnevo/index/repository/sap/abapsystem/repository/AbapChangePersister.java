/*
 * Persists repository changes for the ABAP connector by giving the base persister a connection and
 * a connection identifier, both taken from one connector whose parameters are filled in as a step
 * parameter object.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;
import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryConnector;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

public class AbapChangePersister extends RepositoryChangePersisterBase {
	@StepParameterObject
	private final AbapRepositoryConnector connector = new AbapRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException {
		// The connection is built fresh on each call from the step's own monitor.
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		// Read from the connector's base parameters, the same object that configures the
		// connection created above.
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
