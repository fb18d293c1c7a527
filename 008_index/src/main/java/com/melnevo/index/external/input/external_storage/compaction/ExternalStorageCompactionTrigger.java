/*
 * Runs as a privileged job that compacts one project's external storage uploads. It loads the
 * project configuration, resolves the external storage backend and builds a client for that
 * backend's protocol. It then lists the stored items under the project's current mapping location
 * and passes them to ExternalStorageCompaction, which writes the compacted archives under the
 * mapping ID given as the job parameter. A missing configuration, or a project without external
 * storage, fails the job with an exception before anything is listed.
 */
package com.melnevo.index.external.input.external_storage.compaction;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.input.external_storage.FileSystemExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.FileSystemExternalStorageClient;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.FileSystemExternalStorageRepositoryInfo;
import com.melnevo.index.repository.artifact_store.external_storage.s3.S3ExternalStorageConfigurator;
import com.melnevo.index.repository.artifact_store.s3.S3ArtifactStore;

import java.time.Duration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.lang.ObjectUtils;

/**
 * Handles a request to compact the external storage data of a given project.
 */
public class ExternalStorageCompactionTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws Exception {
		// Both the project ID and the target mapping ID come from the job descriptor.
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		// A null configuration becomes a StorageException.
		ProjectConfiguration projectConfiguration = ObjectUtils.requireNonNullElseThrow(
				ProjectUtils.retrieveProjectConfig(projectId, indexLayer),
				() -> new StorageException("Failed to load project configuration for project '%s'".formatted(projectId))
		);

		IExternalStorageConfiguration externalStorage = ExternalStorageLookup.getInstance()
				.getStorageBackend(
						projectConfiguration,
						indexLayer.openGlobalIndex(ExternalStorageBackendIndex.class)
				)
				.orElseThrow(() -> new ProjectConfigurationException(
						"Project '%s' does not use external storage. Nothing to compact.".formatted(projectId)
				));

		// The same credentials index is used to create the client and to list S3 items.
		ExternalCredentialsIndex accountProvider = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);

		// The client type depends on the protocol. listArchives later casts it to the subtype that
		// matches the configuration, so the two must agree.
		SimpleArtifactStoreClientBase<?> client = ArtifactStoreUtils.getClientForProtocol(externalStorage, accountProvider,
				indexLayer.openGlobalIndex(ServerOptionIndex.class));

		// Source items are listed under the project's current mapping ID from resolveProject.
		// Output goes to targetMappingId from the job parameter, so the source and the target can
		// differ.
		List<ArtifactStoreItemData> sourceArchives = listArchives(externalStorage, client,
				indexLayer.resolveProject(projectId), accountProvider, indexLayer);

		ExternalStorageProjectMappingId targetMappingId = jobDescriptor.getParameterObject(ExternalStorageProjectMappingId.class);
		// Runs synchronously; the log line below is reached only if compaction succeeds.
		new ExternalStorageCompaction(externalStorage, client, sourceArchives)
				.runCompaction(targetMappingId);

		LOGGER.info("Compacted external storage data of project '{}' into mapping ID '{}'.", projectId,
				targetMappingId);
	}

	private static List<ArtifactStoreItemData> listArchives(IExternalStorageConfiguration externalStorage,
															SimpleArtifactStoreClientBase<?> client,
															ProjectInfo project,
															IExternalCredentialsProvider accountProvider,
															IndexLayer indexLayer
	) throws RepositoryException, RescheduleRequestedException {
		// The switch is exhaustive over the configuration types. Each cast assumes
		// getClientForProtocol returned the matching client, otherwise a ClassCastException is
		// thrown.
		return switch (externalStorage) {
			case S3ExternalStorageConfiguration s3Config -> listS3Archives((S3ArtifactStore) client, project,
					accountProvider, s3Config, indexLayer);
			case FileSystemExternalStorageConfiguration fileSystemConfig -> listFileSystemArchives(
					(FileSystemExternalStorageClient) client, project, fileSystemConfig);
		};
	}

	private static List<ArtifactStoreItemData> listS3Archives(S3ArtifactStore client, ProjectInfo project,
															  IExternalCredentialsProvider accountProvider,
															  S3ExternalStorageConfiguration s3Config,
															  IndexLayer indexLayer
	) throws RepositoryException, RescheduleRequestedException {
		// The listing location is derived from the project's internal ID, public IDs and mapping
		// ID; only the results of the search are used.
		return client.findItems(S3ExternalStorageConfigurator.getGeneratedRepositoryInfo(
				project.getInternalId(), project.getPublicIds(), project.getExternalStorageProjectMappingId(),
				new ConfigurationInitializationContext(indexLayer, accountProvider), s3Config
		), Duration.ZERO).results;
	}

	private static List<ArtifactStoreItemData> listFileSystemArchives(FileSystemExternalStorageClient client,
																	  ProjectInfo project,
																	  FileSystemExternalStorageConfiguration fileSystemConfig)
			throws RepositoryException {
		// The listing path is "<mappingId>/<uploadPathPrefix>", so mapping "m1" with prefix
		// "uploads" gives "m1/uploads".
		return client.findItems(new FileSystemExternalStorageRepositoryInfo(
				project.getExternalStorageProjectMappingId() + "/" + fileSystemConfig.uploadPathPrefix()
		), Duration.ZERO).results;
	}
}
