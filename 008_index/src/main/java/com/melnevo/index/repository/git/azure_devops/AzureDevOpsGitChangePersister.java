/*
 * Plugs the Azure DevOps Git connector into the shared change-persisting base class. The base
 * class asks for a connection and an identifier, and both come from the connector field, which is
 * annotated as a step parameter object.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.solmerio.engine.index.shared.RepositoryException;

/** Reading changes from the Azure DevOps Git repository. */
public class AzureDevOpsGitChangePersister extends RepositoryChangePersisterBase {

	/** Parameters for the Azure DevOps Git repository connector connection. */
	@StepParameterObject
	private final AzureDevOpsGitRepositoryConnector connector = new AzureDevOpsGitRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Passes this step's profiling monitor, the persister itself and its parallel task
		// executor, so the connection works with this step's monitoring and threads.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// Read from the connector's base parameters, so it follows the configured connection.
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
