/*
 * Change retrieval step for SCM-Manager repositories. It hands connection creation and the
 * connection identifier to its own connector field, and the base class reaches both through the
 * two overrides below.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Repository traversal engine for SCM-Manager.
 */
public class ScmManagerChangeRetriever extends RepositoryChangeRetrieverBase {

	@StepParameterObject
	private final ScmManagerRepositoryConnector connector = new ScmManagerRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		// The identifier is read from the connector's base parameters on each call.
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
