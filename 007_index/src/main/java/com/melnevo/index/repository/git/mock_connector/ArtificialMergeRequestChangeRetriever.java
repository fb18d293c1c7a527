/*
 * Supplies repository connections and a connection identifier for a vote-supporting change
 * retriever, with both delegating to one Git repository connector field.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.VoteSupportingRepositoryChangeRetrieverBase;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/** Change retriever for the artificial merge request repository. */
public class ArtificialMergeRequestChangeRetriever extends VoteSupportingRepositoryChangeRetrieverBase {

	/**
	 * A single connector instance backs both the connection and the identifier, so the two refer
	 * to the same configuration.
	 */
	@StepParameterObject
	private final GitRepositoryConnector connector = new GitRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException {
		// Passes this retriever together with its profiling monitor and parallel task executor to
		// the connector.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
