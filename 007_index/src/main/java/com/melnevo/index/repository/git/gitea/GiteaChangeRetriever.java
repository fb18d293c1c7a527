/*
 * Plugs Gitea into the shared change-retrieval step. The base class calls back here for a
 * connection and an identifier, and both come from the one connector object.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Retrieves changes from a Gitea repository.
 */
public class GiteaChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The Gitea connector. */
	@StepParameterObject
	private final GiteaRepositoryConnector connector = new GiteaRepositoryConnector();

	@StepParameter("repository-name")
	private String repositoryName;

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException {
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		// The identifier comes from the same connector's base parameters, so it belongs to the
		// connector that createRepositoryConnection uses.
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
