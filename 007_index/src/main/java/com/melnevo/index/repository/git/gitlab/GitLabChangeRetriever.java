/*
 * Gets changes from a GitLab repository. The base class does the retrieval over a connection that
 * GitLabRepositoryConnector builds from its step parameters, which are filled in together with the
 * repository name.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Retriever for changes from a GitLab repository.
 */
public class GitLabChangeRetriever extends RepositoryChangeRetrieverBase {

	@StepParameterObject
	private final GitLabRepositoryConnector connector = new GitLabRepositoryConnector();

	/** The name of the GitLab project. */
	@StepParameter("repository-name")
	private String repositoryName;

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		// The identifier is read from the connector's base parameters, not from the repository
		// name field.
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
