package com.melnevo.index.repository.git;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryContentUpdaterBase;

import org.solmerio.engine.index.shared.RepositoryException;

/** Updates the content of the project from the changes retrieved from a git repository. */
public class GitContentUpdater extends RepositoryContentUpdaterBase {

	/** The git connector, configured from the step parameters. */
	@StepParameterObject
	private final GitRepositoryConnector connector = new GitRepositoryConnector();

	/** Creates a new connection from the step parameters; this step is the cancelable of the connection. */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
