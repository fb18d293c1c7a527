/*
 * Static helpers that turn a connector configuration into a ready repository info and client so
 * that artifact-store contents can be previewed. fetchFilesFromArtifactStore queries the store
 * once, filters the items by the info's include/exclude patterns, and hands the rest to
 * LatestArchivesOnBranchCollector, which uses the default branch option as the fallback branch.
 * Both preview infos go through one shared setup sequence that copies connector options, allows
 * extraction failures and attaches in-memory indexes. getClientForProtocol picks an S3 or
 * file-system client depending on the external storage configuration's type.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.external.input.external_storage.FileSystemExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryRepositoryInfo;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.FileSystemExternalStorageClient;
import com.melnevo.index.repository.artifact_store.s3.S3ArtifactStore;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryInfo;
import com.melnevo.index.s3.CredentialsProcess;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.lang.ObjectUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Helper methods for working with artifact stores.
 */
public final class ArtifactStoreUtils {

	private static final Logger LOGGER = LogManager.getLogger();


	/**
	 * Fetches the latest archives per branch from an artifact store.
	 */
	public static <T extends ArtifactStoreRepositoryInfoBase> Collection<String> fetchFilesFromArtifactStore(@Nullable ProjectConfiguration projectConfiguration,
																											 ConnectorConfiguration connectorConfiguration,
																											 T info,
																											 SimpleArtifactStoreClientBase<T> client)
			throws RepositoryException, ProjectConfigurationException {

		// A null configuration keeps whatever the info already holds; with none at all, revision
		// interpretation sees no other connectors.
		if (projectConfiguration != null) {
			info.setProjectConfiguration(projectConfiguration);
		}
		// Used by the collector for items when no branch extraction pattern is configured.
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		ItemQueryResultData archiveFiles = findItems(client, info);
		// Filtering happens after the full query, so the include/exclude patterns are applied
		// client-side to the returned results.
		List<ArtifactStoreItemData> filteredItemData = info.getKeyIncludeExcludePatterns().filterArtifacts(archiveFiles.results);
		return LatestArchivesOnBranchCollector.collect(connectorConfiguration.getIdentifier(), filteredItemData, info, defaultBranchName, LOGGER);
	}

	private static <T extends ArtifactStoreRepositoryInfoBase> ItemQueryResultData findItems(SimpleArtifactStoreClientBase<T> client, T info) throws RepositoryException, ProjectConfigurationException {
		try {
			return client.findItems(info, Duration.ZERO);
		} catch (RescheduleRequestedException e) {
			throw new RepositoryException(e);
		}
	}

	public static S3RepositoryInfo createS3RepositoryInfo(ConnectorConfiguration connectorConfiguration, CommitTreeIndex foreignCommitTreeIndex) {
		// S3 infos additionally read the credentials-process setting before the shared setup runs.
		return initializeRepositoryInfoForPreview(
				S3RepositoryInfo::new,
				info -> info.setUseCredentialsProcess(connectorConfiguration),
				connectorConfiguration,
				foreignCommitTreeIndex
		);
	}

	public static ArtifactoryRepositoryInfo createArtifactoryRepositoryInfo(ConnectorConfiguration connectorConfiguration, CommitTreeIndex foreignCommitTreeIndex) {
		return initializeRepositoryInfoForPreview(
				ArtifactoryRepositoryInfo::new,
				connectorConfiguration,
				foreignCommitTreeIndex
		);
	}

	private static <R extends ArtifactStoreRepositoryInfoBase> R initializeRepositoryInfoForPreview(
			Supplier<R> createInfo,
			ConnectorConfiguration connectorConfiguration,
			CommitTreeIndex foreignCommitTreeIndex) {
		// Artifactory needs no backend-specific preparation, so a no-op consumer is passed.
		return initializeRepositoryInfoForPreview(createInfo, base -> {}, connectorConfiguration, foreignCommitTreeIndex);
	}

	private static <R extends ArtifactStoreRepositoryInfoBase> R initializeRepositoryInfoForPreview(
			Supplier<R> createInfo,
			Consumer<R> prepareInfo,
			ConnectorConfiguration connectorConfiguration,
			CommitTreeIndex foreignCommitTreeIndex) {
		// prepareInfo runs before the shared setters, so backend-specific state is in place first
		// and initializeInMemoryIndexes comes last.
		R info = createInfo.get();
		prepareInfo.accept(info);
		info.setRepositoryOrBucketName(connectorConfiguration);
		info.setBranchExtractionPattern(connectorConfiguration.getOptionValue("Branch Extraction Pattern"));
		info.setRawRevisionResolvers(
				ArtifactStoreRepositoryConnectorDescriptorBase.createCompoundCommitResolverDescriptor(connectorConfiguration)
		);
		info.setPrefixExtractionPattern(connectorConfiguration.getOptionValue("Prefix Extraction Pattern"));
		// A missing option means false, and so does any value other than a case-insensitive
		// "true", following Boolean.parseBoolean.
		info.setIsExternalStorage(Optional.ofNullable(connectorConfiguration.getOptionValue("Is External Storage")).map(Boolean::parseBoolean).orElse(false));
		info.setIncludeAndExcludePatterns(connectorConfiguration);
		// Previews tolerate paths that the revision interpretation cannot extract from, rather
		// than failing on them.
		info.setAllowExtractionFailures(true);
		info.setForeignCommitTreeIndex(foreignCommitTreeIndex);
		// Gives the info working revision and deferred-artifact indexes without relying on index
		// injection.
		info.initializeInMemoryIndexes();
		return info;
	}


	@NullMarked
	public static SimpleArtifactStoreClientBase<?> getClientForProtocol(IExternalStorageConfiguration externalStorage, IExternalAccountProvider externalAccountProvider, ServerOptionIndex serverOptionIndex) throws StorageException, ProjectConfigurationException {
		// The switch has no default branch, so every configuration type needs its own case.
		return switch (externalStorage) {
			// A credentials name with no matching account becomes a ProjectConfigurationException
			// that names both the credentials and the storage.
			case S3ExternalStorageConfiguration s3Configuration ->
					S3ArtifactStore.createS3ArtifactStore(
							ObjectUtils.requireNonNullElseThrow(externalAccountProvider.getExternalAccount(s3Configuration.credentialsName()),
									() -> new ProjectConfigurationException("Failed to read credentials '%s' for external storage '%s'."
											.formatted(s3Configuration.credentialsName(), s3Configuration.name()))),
							getCredentialsProcess(s3Configuration, serverOptionIndex)
					);
			case FileSystemExternalStorageConfiguration fileSystemConfiguration ->
					new FileSystemExternalStorageClient(fileSystemConfiguration.path());
		};
	}

	private static @Nullable CredentialsProcess getCredentialsProcess(S3ExternalStorageConfiguration externalStorageBackend, ServerOptionIndex serverOptionIndex) throws StorageException, ProjectConfigurationException {
		// Null tells the S3 store to use no credentials process.
		if (!externalStorageBackend.useS3CredentialsProcess()) {
			return null;
		}
		return CredentialsProcess.readFromServerOptions(serverOptionIndex);
	}

	/**
	 * Throwing even from the private constructor also blocks instantiation through reflection.
	 */
	private ArtifactStoreUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
