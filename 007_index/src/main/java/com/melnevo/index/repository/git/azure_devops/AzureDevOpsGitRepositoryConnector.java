package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Connector for Azure DevOps Git repositories that is able to register webhooks in the code repo and uses the API for
 * operations.
 */
public class AzureDevOpsGitRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	/**
	 * The no-argument constructor leaves the connector without a descriptor or indices.
	 */
	public AzureDevOpsGitRepositoryConnector() {
	}

	/**
	 * Descriptor validation is done by the base constructor, which may throw
	 * ConnectorValidationException.
	 */
	public AzureDevOpsGitRepositoryConnector(
			AzureDevOpsGitRepositoryConnectorDescriptor connectorDescriptor,
			GitIndices gitIndices, IBranchingLayer branchPointerIndexBranchingLayer) throws ConnectorValidationException {
		super(connectorDescriptor, gitIndices, branchPointerIndexBranchingLayer);
	}
}
