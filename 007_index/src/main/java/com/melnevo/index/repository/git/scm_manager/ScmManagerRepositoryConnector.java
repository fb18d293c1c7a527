/*
 * Repository connector for Scm-Manager that takes all its web-hook behaviour from
 * WebHookBasedGitRepositoryConnectorBase. The second constructor only passes the descriptor, git
 * indices and branching layer to the base.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Web-hook based repository connector for Scm-Manager.
 */
public class ScmManagerRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	public ScmManagerRepositoryConnector() {
	}

	public ScmManagerRepositoryConnector(ScmManagerRepositoryConnectorDescriptor connectorDescriptor, GitIndices gitIndices,
			IBranchingLayer branchPointerIndexBranchingLayer) throws ConnectorValidationException {
		super(connectorDescriptor, gitIndices, branchPointerIndexBranchingLayer);
	}

}
