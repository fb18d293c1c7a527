/*
 * Fetches the branch names of an Artifactory connector. It builds a SimpleArtifactoryClient from
 * the credentials, the connector's "Public Context Path" option and the interaction logger. It
 * then derives repository info from the connector configuration and delegates to the client's
 * fetchBranches.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;

import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.sonar.api.utils.Preconditions;

public class ArtifactoryBranchRetriever implements IBranchRetriever {

	private final Logger interactionLogger;

	public ArtifactoryBranchRetriever(Logger interactionLogger) {
		this.interactionLogger = interactionLogger;
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username,
			@Nullable ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {

		// Credentials are required even though the parameter is marked nullable. Null fails this
		// argument check before any client is created.
		Preconditions.checkArgument(credentials != null);

		String publicContextPath = connectorConfiguration.getOptionValue("Public Context Path");

		SimpleArtifactoryClient client =
				new SimpleArtifactoryClient(credentials, publicContextPath, interactionLogger);

		// No commit tree index is passed here, whereas ArtifactoryFilesRetriever supplies its
		// foreign commit tree index.
		ArtifactoryRepositoryInfo info = ArtifactStoreUtils.createArtifactoryRepositoryInfo(connectorConfiguration,
				null
		);

		return client.fetchBranches(info);
	}
}
