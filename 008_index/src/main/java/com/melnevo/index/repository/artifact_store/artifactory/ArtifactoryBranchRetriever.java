/*
 * Lists the branches of an Artifactory repository. It builds a new client from the supplied
 * credentials and the connector's public context path, derives repository info from the connector
 * configuration, and asks the client for the branches. Apart from the logger given at
 * construction, nothing is kept between calls.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.google.common.base.Preconditions;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.Nullable;

/** Implementation of the {@link IBranchRetriever} for Artifactory. */
public class ArtifactoryBranchRetriever implements IBranchRetriever {

	private final Logger interactionLogger;

	public ArtifactoryBranchRetriever(Logger interactionLogger) {
		this.interactionLogger = interactionLogger;
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, @Nullable ExternalAccount credentials,
			ConnectorConfiguration connectorConfig)
			throws RepositoryException, ProjectConfigurationException {
		// The interface allows null credentials, but here they are required: a null account fails
		// with IllegalArgumentException before any client is built. The projectExists and username
		// arguments are not used.
		Preconditions.checkArgument(credentials != null);
		String publicContextPath = connectorConfig
				.getOptionValue(ArtifactoryRepositoryConnectorDescriptor.PUBLIC_CONTEXT_PATH_OPTION);
		SimpleArtifactoryClient artifactoryClient = new SimpleArtifactoryClient(credentials, publicContextPath,
				interactionLogger);

		// Null is passed where the files retriever passes a foreign commit tree index.
		ArtifactoryRepositoryInfo repositoryInfo = ArtifactStoreUtils
				.createArtifactoryRepositoryInfo(connectorConfig, null);

		return artifactoryClient.fetchBranches(repositoryInfo);
	}

}
