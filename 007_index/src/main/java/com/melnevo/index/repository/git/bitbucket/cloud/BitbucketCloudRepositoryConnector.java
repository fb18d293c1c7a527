/*
 * Opens Git connections to a Bitbucket Cloud repository using an installation token. The account
 * identifier inherited from the base connector is decoded into a URI and an installation, and a
 * token for that installation is fetched from the access-token index each time a connection is
 * created.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.index.repository.git.GitCredentials;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URISyntaxException;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.net.UrlUtils;

public class BitbucketCloudRepositoryConnector extends GitRepositoryConnector {

	/** Repository name, e.g. workspace/repository */
	@StepParameter("repository-name")
	private String repositoryName;

	/** Default constructor for engine compatibility */
	public BitbucketCloudRepositoryConnector() {
	}

	public BitbucketCloudRepositoryConnector(BitbucketCloudRepositoryConnectorDescriptor connectorDescriptor,
			GitIndices gitIndices, IBranchingLayer branchPointerIndexBranchingLayer)
			throws ConnectorValidationException {
		// The base constructor handles the descriptor first; the repository name is then copied
		// from it.
		super(connectorDescriptor, gitIndices, branchPointerIndexBranchingLayer);
		this.repositoryName = connectorDescriptor.getRepositoryName();
	}

	@Override
	public GitRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable)
			throws RepositoryException {
		// Decodes the inherited account identifier into a pair: first the URI string for the Git
		// credentials, second the installation whose token is fetched.
		Pair<String, BitbucketCloudInstallationIndex.BitbucketInstallation> account = BitbucketCloudUtils
				.deserializeAccountIdentifier(accountIdentifier);

		try {
			// A token is requested for each new connection rather than kept in this class.
			String accessToken = BitbucketCloudUtils.getInstallationToken(gitParameters.getAccessTokenIndex(),
					account.getSecond());
			// "x-token-auth" is the user name Bitbucket expects for token-based Git access, with
			// the token as the password.
			return new GitRepositoryConnection(getBaseParameters(), gitParameters,
					new GitCredentials("x-token-auth", accessToken, UrlUtils.parseUri(account.getFirst()),
							getPrivateKeyOption()),
					cancelable, true);
		} catch (URISyntaxException | ServiceCallException | StorageException e) {
			// Malformed URIs, client failures and storage failures all surface as
			// RepositoryException with the original as cause.
			throw new RepositoryException(e);
		}
	}
}
