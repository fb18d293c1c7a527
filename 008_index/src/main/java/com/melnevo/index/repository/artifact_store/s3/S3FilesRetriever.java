/*
 * Lists the files of an S3-backed artifact store. The constructor only keeps the configurations,
 * credentials and optional foreign commit tree index. Each fetchFiles call builds fresh repository
 * info and a fresh S3 store from them, then hands both to the shared artifact-store file fetch.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.util.Collection;

import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class S3FilesRetriever implements IFilesRetriever {

	private final @NonNull ConnectorConfiguration connectorConfiguration;
	/**
	 * May be null; it is passed unchanged to the artifact-store file fetch.
	 */
	private final @Nullable ProjectConfiguration projectConfiguration;
	private final @NonNull ExternalAccount credentials;
	/**
	 * May be null; it is used only when building the repository info.
	 */
	private final @Nullable CommitTreeIndex foreignCommitTreeIndex;

	public S3FilesRetriever(
			@NonNull ConnectorConfiguration connectorConfiguration,
			@Nullable ProjectConfiguration projectConfiguration,
			@NonNull ExternalAccount credentials,
			@Nullable CommitTreeIndex foreignCommitTreeIndex) {
		this.connectorConfiguration = connectorConfiguration;
		this.projectConfiguration = projectConfiguration;
		this.credentials = credentials;
		this.foreignCommitTreeIndex = foreignCommitTreeIndex;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles()
			throws RepositoryException, ProjectConfigurationException {
		// The repository info is built first because creating the store needs its credentials
		// process. Nothing is cached, so repeated calls rebuild both.
		S3RepositoryInfo s3RepositoryInfo = ArtifactStoreUtils
				.createS3RepositoryInfo(connectorConfiguration, foreignCommitTreeIndex);
		return ArtifactStoreUtils.fetchFilesFromArtifactStore(projectConfiguration, connectorConfiguration,
				s3RepositoryInfo,
				S3ArtifactStore.createS3ArtifactStore(credentials, s3RepositoryInfo.getCredentialsProcess()));
	}

}
