/*
 * Persists Bitbucket Cloud repository changes by giving the base persister a connection and a
 * connection identifier, both obtained from the step-parameter connector field with the step's
 * profiling monitor and parallel task executor.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.solmerio.engine.index.shared.RepositoryException;

public class BitbucketCloudChangePersister extends RepositoryChangePersisterBase {

	@StepParameterObject
	private final BitbucketCloudRepositoryConnector connector = new BitbucketCloudRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
