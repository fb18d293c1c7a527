package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryContentUpdaterBase;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Updates the content of all projects in the global storage connected to a git repository via Azure DevOps.
 */
public class AzureDevOpsGitContentUpdater extends RepositoryContentUpdaterBase {

	/** Connector for Azure DevOps. */
	@StepParameterObject
	private final AzureDevOpsGitRepositoryConnector connector = new AzureDevOpsGitRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The connector is injected as a step parameter object, so its parameters are only
		// populated once the step is configured and must not be read before that.
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
