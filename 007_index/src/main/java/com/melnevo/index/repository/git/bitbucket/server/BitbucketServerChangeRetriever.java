/*
 * Change-retrieval step for Bitbucket Server. The base class drives retrieval, and this subclass
 * supplies a repository connection and its identifier from one connector whose settings are filled
 * in as step parameters.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import org.solmerio.engine.index.shared.RepositoryException;

public class BitbucketServerChangeRetriever extends RepositoryChangeRetrieverBase {

	@StepParameterObject
	private final BitbucketServerRepositoryConnector connector = new BitbucketServerRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The step itself is passed along with its profiling monitor.
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
