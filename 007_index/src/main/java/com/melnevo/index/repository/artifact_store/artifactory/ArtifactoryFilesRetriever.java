/*
 * Lists the files available to a project from an Artifactory connector. It builds a client from
 * the credentials and the "Public Context Path" option, then derives repository info that includes
 * the foreign commit tree index. The actual listing is delegated to
 * ArtifactStoreUtils.fetchFilesFromArtifactStore together with the project info and connector
 * configuration.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;

import java.util.Collection;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.sonar.api.utils.Preconditions;

public class ArtifactoryFilesRetriever implements IFilesRetriever {

	private final Logger interactionLogger;

	public ArtifactoryFilesRetriever(Logger interactionLogger) {
		this.interactionLogger = interactionLogger;
	}

	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
			@Nullable ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration, CommitTreeIndex foreignCommitTreeIndex)
			throws RepositoryException, ProjectConfigurationException {

		// Credentials must be present despite the nullable annotation. Null fails here before any
		// client or repository info is created.
		Preconditions.checkArgument(credentials != null);

		String publicContextPath = connectorConfiguration.getOptionValue("Public Context Path");

		SimpleArtifactoryClient client = new SimpleArtifactoryClient(credentials, publicContextPath, interactionLogger);

		// Unlike the branch retriever, this passes the foreign commit tree index into the
		// repository info.
		ArtifactoryRepositoryInfo info = ArtifactStoreUtils.createArtifactoryRepositoryInfo(connectorConfiguration,
				foreignCommitTreeIndex);

		return ArtifactStoreUtils.fetchFilesFromArtifactStore(projectMetaInfo, connectorConfiguration, info, client);

	}

}
