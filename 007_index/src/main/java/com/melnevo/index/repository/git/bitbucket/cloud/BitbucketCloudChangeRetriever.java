/*
 * Change-retrieval step for Bitbucket Cloud that plugs its connector into the shared base class.
 * The connection is built by the connector with this step's profiling monitor. The connection
 * identifier comes from the connector's base parameters.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import org.solmerio.engine.index.shared.RepositoryException;

public class BitbucketCloudChangeRetriever extends RepositoryChangeRetrieverBase {
	/**
	 * Both overrides use this one connector instance, so the connection and its identifier come
	 * from the same parameters.
	 */
	@StepParameterObject
	private final BitbucketCloudRepositoryConnector connector = new BitbucketCloudRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
