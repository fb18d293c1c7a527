package com.melnevo.index.repository.git;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import org.solmerio.engine.index.shared.RepositoryException;

/** Retrieves the changes (commits) from a git repository. */
public class GitChangeRetriever extends RepositoryChangeRetrieverBase {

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
