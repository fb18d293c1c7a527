/*
 * Lists the files of an S3-backed connector in three steps. It builds the S3 repository info from
 * the connector configuration and commit tree index, creates an artifact store client, and
 * delegates the listing to the shared artifact-store utility.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;

import java.util.Collection;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;

public class S3FilesRetriever implements IFilesRetriever {
	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
										 @Nullable ExternalCredentials credentials,
										 ConnectorConfiguration connectorConfiguration,
										 CommitTreeIndex foreignCommitTreeIndex) throws RepositoryException, ProjectConfigurationException {
		S3RepositoryInfo info = ArtifactStoreUtils.createS3RepositoryInfo(connectorConfiguration,
				foreignCommitTreeIndex);
		// Credentials are annotated nullable but are required here: a null value makes
		// requireNonNull throw NullPointerException before any client is created.
		S3ArtifactStore client = S3ArtifactStore.createS3ArtifactStore(Objects.requireNonNull(credentials),
				info.getCredentialsProcess());
		return ArtifactStoreUtils.fetchFilesFromArtifactStore(projectMetaInfo, connectorConfiguration, info, client);
	}
}
