/*
 * Retrieves Azure DevOps Git repository changes by handing connection setup and its identifier to
 * a single connector that is filled in as a step parameter.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import org.solmerio.engine.index.shared.RepositoryException;

public class AzureDevOpsGitChangeRetriever extends RepositoryChangeRetrieverBase {

    @StepParameterObject
    private final AzureDevOpsGitRepositoryConnector connector = new AzureDevOpsGitRepositoryConnector();

    @Override
    protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
        // The profiling monitor and this retriever go to the connector.
        return connector.createConnection(getProfilingMonitor(), this);
    }

    @Override
    protected String getConnectionIdentifier() {
        return connector.getBaseParameters().getConnectionIdentifier();
    }
}
