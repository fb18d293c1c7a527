package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.util.Collection;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Implementation of the {@link IFilesRetriever} for Artifactory. */
public final class ArtifactoryFilesRetriever implements IFilesRetriever {

	/**
	 * The {@link ProjectConfiguration}; may be {@code null} if used as a branch-independent
	 * retriever.
	 */
	private final @Nullable ProjectConfiguration projectConfiguration;

	/** The configuration describing how to connect to the Repository. */
	private final @NonNull ConnectorConfiguration connectorConfiguration;

	/** The resolved external account. */
	private final @NonNull ExternalAccount credentials;

	/**
	 * The foreign project's commit tree index or {@code null} if the default index should be used.
	 */
	private final @Nullable CommitTreeIndex foreignCommitTreeIndex;

	/** Logger for writing retrieval interaction details to. */
	private final @NonNull Logger logger;

	public ArtifactoryFilesRetriever(@Nullable ProjectConfiguration projectConfiguration,
			@NonNull ConnectorConfiguration connectorConfiguration, @NonNull ExternalAccount credentials,
			@Nullable CommitTreeIndex foreignCommitTreeIndex, @NonNull Logger logger) {
		this.projectConfiguration = projectConfiguration;
		this.connectorConfiguration = connectorConfiguration;
		this.credentials = credentials;
		this.foreignCommitTreeIndex = foreignCommitTreeIndex;
		this.logger = logger;
	}

	/**
	 * A new client is built on every call, from the configuration's public context path and the
	 * stored credentials.
	 */
	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		String publicContextPath = connectorConfiguration
				.getOptionValue(ArtifactoryRepositoryConnectorDescriptor.PUBLIC_CONTEXT_PATH_OPTION);
		SimpleArtifactoryClient artifactoryClient = new SimpleArtifactoryClient(credentials, publicContextPath, logger);

		// The foreign commit tree index is passed on here; when it is null, the default index is
		// used.
		ArtifactoryRepositoryInfo artifactoryRepositoryInfo = ArtifactStoreUtils
				.createArtifactoryRepositoryInfo(connectorConfiguration, foreignCommitTreeIndex);

		// projectConfiguration may be null when this retriever is used independently of a branch;
		// the helper receives it unchanged.
		return ArtifactStoreUtils.fetchFilesFromArtifactStore(projectConfiguration, connectorConfiguration,
				artifactoryRepositoryInfo, artifactoryClient);
	}
}
