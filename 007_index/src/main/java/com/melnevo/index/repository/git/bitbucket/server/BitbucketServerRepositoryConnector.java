/*
 * Bitbucket Server Git connector with no behaviour of its own, relying entirely on the
 * webhook-based Git connector base class.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

public class BitbucketServerRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

    public BitbucketServerRepositoryConnector() {
    }

    /**
     * Any ConnectorValidationException comes from the base constructor, since passing the
     * descriptor, indices and branching layer on unchanged is this constructor's only work.
     */
    public BitbucketServerRepositoryConnector(
            BitbucketServerRepositoryConnectorDescriptor connectorDescriptor, GitIndices gitIndices,
            IBranchingLayer branchPointerIndexBranchingLayer
    ) throws ConnectorValidationException {
        super(connectorDescriptor, gitIndices, branchPointerIndexBranchingLayer);
    }
}
