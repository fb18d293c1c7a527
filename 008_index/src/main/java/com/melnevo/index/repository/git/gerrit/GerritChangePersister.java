/*
 * Persists commits from Gerrit-fetched Git branches by giving the base persister a Gerrit
 * connection and its connection identifier.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.solmerio.engine.index.shared.RepositoryException;

/** Commit persister for Git branches fetched from Gerrit. */
public class GerritChangePersister extends RepositoryChangePersisterBase {

	/**
	 * Filled in as a step parameter object; this single instance supplies both the connection and
	 * the identifier, so the two always agree.
	 */
	@StepParameterObject
	private final GerritRepositoryConnector connector = new GerritRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
