/*
 * Opens git connections to a GitHub repository, authenticating with a GitHub app installation
 * token rather than a fixed account. The descriptor-based constructor copies the repository URI
 * and name from the descriptor, derives the server base URL from that URI and builds the client
 * helper from it. Each createConnection call then asks the helper for an installation token and
 * wraps it, together with the reparsed URI, into GitCredentials. Storage, service and URI syntax
 * failures all surface as RepositoryException.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.GitCredentials;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Clones a git repository from a GitHub website via {@link URL}.
 */
public class GitHubRepositoryConnector extends GitRepositoryConnector {

	/**
	 * Repository URI as a string; the descriptor sets a trigger parameter of this same name from
	 * its repository URI, and createConnection reparses it into a URI.
	 */
	@StepParameter("repository-path")
	private String repositoryPath;

	@StepParameter("repository-name")
	private String repositoryName;

	@StepParameterObject
	private final GitHubClientHelper clientHelper;

	/**
	 * Only the helper is built here, from the logger alone; repositoryPath and repositoryName are
	 * not assigned by this constructor.
	 */
	public GitHubRepositoryConnector(Logger interactionLogger) {
		this.clientHelper = new GitHubClientHelper(interactionLogger);
	}

	public GitHubRepositoryConnector(
			GitHubRepositoryConnectorDescriptor connectorDescriptor,
			GitHubInstallationIndex installationIndex,
			GitIndices gitIndices,
			IBranchingLayer branchPointerIndexBranchingLayer,
			Logger interactionLogger
	) throws ConnectorValidationException {
		super(connectorDescriptor, gitIndices, branchPointerIndexBranchingLayer);
		// Must be assigned before the helper is built, because getGitHubServerUrl is called with
		// this value.
		this.repositoryPath = connectorDescriptor.getRepositoryUri().toString();
		this.repositoryName = connectorDescriptor.getRepositoryName();
		this.clientHelper = new GitHubClientHelper(
				getGitHubServerUrl(repositoryPath, connectorDescriptor), installationIndex,
				interactionLogger);
	}

	@Override
	public GitRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable)
			throws RepositoryException {
		try {
			ServerOptionIndex serverOptionIndex = gitParameters.getServerOptionIndex();
			AccessTokenIndex accessTokenIndex = gitParameters.getAccessTokenIndex();
			// A token is requested on every connection, keyed by repository name; the helper
			// reports its own failures through the RepositoryException constructor passed in.
			String installationToken =
					clientHelper.getInstallationToken(serverOptionIndex, accessTokenIndex, repositoryName,
							RepositoryException::new);
			URI repositoryUri = new URI(repositoryPath);
			// The token is used as the password with the fixed user name "x-access-token", the
			// same pair the descriptor builds when it validates credentials.
			return new GitRepositoryConnection(getBaseParameters(), gitParameters,
					new GitCredentials("x-access-token", installationToken, repositoryUri, getPrivateKeyOption()),
					cancelable, true);
		} catch (StorageException | ServiceCallException | URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	private static String getGitHubServerUrl(String repositoryPath,
											 GitHubRepositoryConnectorDescriptor connectorDescriptor) {
		String githubServerUrl = GitHubRepositoryConnectorDescriptor.DEFAULT_GITHUB_URL;
		try {
			URL url = new URL(repositoryPath);
			githubServerUrl = url.getProtocol() + "://" + url.getHost();
		} catch (MalformedURLException ex) {
			// An unparsable path is not treated as an error: it is logged at info level and
			// DEFAULT_GITHUB_URL is returned instead.
			LogManager.getLogger().info(
					"Failed to get GitHub Server URL for " + connectorDescriptor.getRepositoryName() + ". Using default " +
					"GitHub " +
					GitHubRepositoryConnectorDescriptor.DEFAULT_GITHUB_URL + " instead.");
		}
		return githubServerUrl;
	}

}
