/*
 * Gitea repository connector that adds no behaviour to the webhook-based Git connector base: the
 * second constructor passes the descriptor, Git indices and branching layer unchanged to the base
 * class, which may reject them with ConnectorValidationException.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

public class GiteaRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	public GiteaRepositoryConnector() {
	}

	public GiteaRepositoryConnector(GiteaRepositoryConnectorDescriptor connectorDescriptor, GitIndices gitIndices,
									IBranchingLayer branchPointerIndexBranchingLayer) throws ConnectorValidationException {
		super(connectorDescriptor, gitIndices, branchPointerIndexBranchingLayer);
	}


}
