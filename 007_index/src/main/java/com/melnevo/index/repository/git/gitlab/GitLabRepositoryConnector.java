/*
 * Connects a GitLab repository through the webhook-based Git connector base, which does the actual
 * work. Its only GitLab-specific behaviour is the username "gitlab-ci-token" supplied to the base.
 * The descriptor constructor passes descriptor, indices and branching layer straight through and
 * may throw ConnectorValidationException.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * A repository connector that reads information about changes from a remote
 * repository on GitLab.
 */
public class GitLabRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	public GitLabRepositoryConnector() {
		super();
	}

	public GitLabRepositoryConnector(GitLabRepositoryConnectorDescriptor connectorDescriptor, GitIndices indices,
			IBranchingLayer branchPointerIndexBranchingLayer) throws ConnectorValidationException {
		super(connectorDescriptor, indices, branchPointerIndexBranchingLayer);
	}

	@Override
	protected String getUsername() {
		return "gitlab-ci-token";
	}

}
