/*
 * Runs scheduled incremental indexing for a Gitea repository. It gives the base persister a
 * connection created by a Gitea connector, along with that connector's connection identifier.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Scheduled incremental indexing task for Gitea.
 */
public class GiteaChangePersister extends RepositoryChangePersisterBase {

	/**
	 * Both overrides read from this one connector instance, so the connection and its identifier
	 * come from the same parameters.
	 */
	@StepParameterObject
	private final GiteaRepositoryConnector connector = new GiteaRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
