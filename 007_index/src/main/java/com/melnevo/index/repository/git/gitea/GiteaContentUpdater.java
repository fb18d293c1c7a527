/*
 * Wires Gitea into the shared content-update step. It hands the base class a connection and an
 * identifier, both taken from the single connector field, which is filled as a step parameter
 * object.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryContentUpdaterBase;

import org.solmerio.engine.index.shared.RepositoryException;

/** Synchronizes repository content with Gitea. */
public class GiteaContentUpdater extends RepositoryContentUpdaterBase {

	/** The Gitea connector. */
	@StepParameterObject
	private final GiteaRepositoryConnector connector = new GiteaRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
