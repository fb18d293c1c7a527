/*
 * Git connector base that keeps the repository URI from its descriptor as a string step parameter,
 * then builds a GitRepositoryConnection from it together with the credentials of an external
 * account. createConnection must run before getUsername, since it stores the account that
 * getUsername reads.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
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

/**
 * Base class for Git repository connectors that are based on webhooks.
 */
public abstract class WebHookBasedGitRepositoryConnectorBase extends GitRepositoryConnector {

	/** The repository URI. */
	@StepParameter("repository-uri")
	private String repositoryUri;

	/**
	 * Null until createConnection assigns it; each call replaces it with a newly fetched account.
	 */
	private ExternalAccount externalAccountCredentials;

	/** Protected no arg constructor for internal purposes. */
	protected WebHookBasedGitRepositoryConnectorBase() {
		// nop
	}

	/** Constructor. */
	protected WebHookBasedGitRepositoryConnectorBase(
			WebHookBasedGitRepositoryConnectorDescriptorBase connectorDescriptor,
			GitIndices gitIndices,
			IBranchingLayer branchPointerIndexBranchingLayer) throws ConnectorValidationException {
		super(connectorDescriptor, gitIndices, branchPointerIndexBranchingLayer);
		// Stored as a string for the step parameter and parsed back into a URI on each
		// createConnection call.
		repositoryUri = connectorDescriptor.getRepositoryUri().toString();
	}

	@Override
	public GitRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable,
			IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		// Assigned before the connection is built, because getUsername below reads this field.
		externalAccountCredentials = getExternalAccount();
		URI repositoryUri;
		try {
			repositoryUri = new URI(this.repositoryUri);
		} catch (URISyntaxException e) {
			// A malformed stored URI fails connection creation as a RepositoryException instead of
			// a URISyntaxException.
			throw new RepositoryException(e);
		}

		// The last flag is true exactly when no SSH key identifier is configured. The password
		// comes straight from the account, while the username goes through the overridable
		// getUsername.
		return new GitRepositoryConnection(getBaseParameters(), gitParameters,
				new GitCredentials(getUsername(), externalAccountCredentials.password, repositoryUri,
						getPrivateKeyOption()), cancelable,
				StringUtils.isEmpty(gitParameters.getSshKeyIdentifier()));
	}

	/** Returns the username of the external account credentials for Git use. */
	protected String getUsername() {
		// Subclasses may override this to supply another username. Called before createConnection,
		// the field is still null and this throws NullPointerException.
		return externalAccountCredentials.username;
	}
}
