/*
 * Content-update step for Bitbucket Cloud that hands connection creation to its connector, passing
 * this step's profiling monitor. The connection identifier is read from the connector's base
 * parameters.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryContentUpdaterBase;

import org.solmerio.engine.index.shared.RepositoryException;

public class BitbucketCloudContentUpdater extends RepositoryContentUpdaterBase {

	/**
	 * Both overrides read from this one connector instance, so the connection and its identifier
	 * come from the same parameters.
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
