/*
 * Builds a Git connection for webhook-driven repositories from a stored repository path and
 * external account credentials. The path comes from the descriptor's repository URI in the
 * constructor, or is injected as a step parameter. createConnection then loads the credentials
 * into a field, parses the path as a URI and hands both to a new GitRepositoryConnection.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.index.repository.git.GitCredentials;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.string.StringUtils;

/** Shared functionality for all Webhook based git repositories. */
public abstract class WebHookBasedGitRepositoryConnectorBase extends GitRepositoryConnector {

	/**
	 * Holds the repository URI as a plain string and is parsed again on every createConnection
	 * call, so an invalid value only surfaces there, as a RepositoryException.
	 */
	@StepParameter("repository-path")
	private String repositoryPath;

	/**
	 * Filled only by createConnection, so getUsername relies on that call having run first.
	 */
	private ExternalCredentials externalAccountCredentials;

	protected WebHookBasedGitRepositoryConnectorBase() {
	}

	protected WebHookBasedGitRepositoryConnectorBase(WebHookBasedGitRepositoryConnectorDescriptorBase connectorDescriptor,
													 GitIndices gitIndices,
													 IBranchingLayer branchPointerIndexBranchingLayer) throws ConnectorValidationException {
		super(connectorDescriptor, gitIndices, branchPointerIndexBranchingLayer);
		repositoryPath = connectorDescriptor.getRepositoryUri().toString();
	}

	@Override
	public GitRepositoryConnection createConnection(IProfilingMonitor profilingMonitor,
													ICancelable cancelable) throws RepositoryException {
		externalAccountCredentials = getExternalCredentials();

		URI repositoryUri;
		try {
			repositoryUri = new URI(repositoryPath);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}

		// The final argument is true exactly when the Git parameters carry no SSH key identifier,
		// either null or empty.
		return new GitRepositoryConnection(getBaseParameters(), gitParameters, new GitCredentials(getUsername(),
				externalAccountCredentials.password, repositoryUri, getPrivateKeyOption()), cancelable,
				StringUtils.isEmpty(gitParameters.getSshKeyIdentifier()));
	}

	protected String getUsername() {
		return externalAccountCredentials.username;
	}

}
