/*
 * Hooks external storage into project creation. registerProjectConfigurators adds one configurator
 * built around a shared ExternalStorageLookup. When overwrite is enabled, it also registers a
 * credentials provider that answers only the overwrite account name with credentials carrying the
 * overwrite URI. During configure, the configurator asks the lookup for the new project's storage
 * backend, using the global ExternalStorageBackendIndex as provider, and passes a file system or
 * S3 configuration to the matching configurator.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsProviderRegistry;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationHooks;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.FileSystemExternalStorageConfigurator;
import com.melnevo.index.repository.artifact_store.external_storage.s3.S3ExternalStorageConfigurator;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Implementation of {@link ProjectConfigurationHooks.IProjectConfigurator} for
 * {@link FileSystemExternalStorageConfiguration} and {@link S3ExternalStorageConfiguration} configurations.
 */
public class ExternalStorageConfigurators implements ProjectConfigurationHooks.IProjectConfigurator {

	private final ExternalStorageLookup externalStorageLookup;

	/**
	 * Private, so instances only come from registerProjectConfigurators, which always registers
	 * the new one.
	 */
	private ExternalStorageConfigurators(ExternalStorageLookup externalStorageLookup) {
		this.externalStorageLookup = externalStorageLookup;
	}

	/** Registers the external storage project configurators to {@code projectConfigurationHooks}. */
	public static void registerProjectConfigurators(ProjectConfigurationHooks projectConfigurationHooks,
			ExternalStorageLookup externalStorageLookup, ExternalCredentialsProviderRegistry credentialsProviderRegistry) {
		// The overwrite credentials provider is only registered when overwrite is enabled at
		// registration time.
		if (externalStorageLookup.isOverwriteEnabled()) {
			credentialsProviderRegistry.registerProvider(
					accountName -> overwriteExternalStorageCredentials(accountName, externalStorageLookup));
		}
		projectConfigurationHooks.registerConfigurator(new ExternalStorageConfigurators(externalStorageLookup));
	}

	/**
	 * If {@code accountName} is the overwrite account name, returns a dummy account whose user ID is set to
	 * {@link ExternalStorageLookup#getOverwriteUri()}. Otherwise, returns {@code null}.
	 */
	private static @Nullable ExternalCredentials overwriteExternalStorageCredentials(String accountName,
			ExternalStorageLookup externalStorageLookup) {
		// Returns null for any other account name. The literal is the same one
		// ExternalStorageLookup uses as name and id of the overwrite S3 configuration.
		if (!"##external-storage-overwrite##".equals(accountName)) {
			return null;
		}

		// An overwrite request with no URI configured fails with IllegalStateException instead of
		// returning empty credentials.
		String overwriteUri = externalStorageLookup.getOverwriteUri().orElseThrow(
				() -> new IllegalStateException(
						"Attempted to load credentials for overwrite even though no overwrite URI was provided"));
		return new ExternalCredentials("##external-storage-overwrite##", overwriteUri);
	}

	@Override
	public void configure(ProjectCreationProxy proxy, ConfigurationInitializationContext context,
			boolean validateProject) throws ProjectConfigurationException {
		Optional<IExternalStorageConfiguration> externalStorageBackendOptional = readExternalStorageBackend(proxy,
				context, externalStorageLookup);
		// A project without an external storage, and with no overwrite, leaves project creation
		// unchanged.
		if (externalStorageBackendOptional.isEmpty()) {
			return;
		}
		IExternalStorageConfiguration externalStorageBackendConfiguration = externalStorageBackendOptional.get();
		// Exhaustive without a default because IExternalStorageConfiguration is sealed to these
		// two records. Adding a permitted type makes this switch fail to compile until a case is
		// added.
		switch (externalStorageBackendConfiguration) {
			case FileSystemExternalStorageConfiguration fileSystemConfiguration ->
					new FileSystemExternalStorageConfigurator(fileSystemConfiguration).configureOnProject(proxy,
							context,
							validateProject, fileSystemConfiguration);
			case S3ExternalStorageConfiguration s3Configuration ->
					new S3ExternalStorageConfigurator().configureOnProject(proxy, context,
							validateProject, s3Configuration);
		}
	}

	private static Optional<IExternalStorageConfiguration> readExternalStorageBackend(ProjectCreationProxy proxy,
			ConfigurationInitializationContext context, ExternalStorageLookup externalStorageLookup
	) throws ProjectConfigurationException {
		try {
			// Uses the new project's internal ID and selected storage name. The backend index is
			// opened from the global storage system on every call.
			return externalStorageLookup.getStorageBackend(
					proxy.getNewProjectConfiguration().getInternalId(),
					proxy.getNewProjectConfiguration().getExternalStorageBackend(),
					context.getGlobalStorageSystem().openGlobalIndex(ExternalStorageBackendIndex.class));
		} catch (StorageException e) {
			// Storage failures, including a selected storage name missing from the index, surface
			// as ProjectConfigurationException.
			throw new ProjectConfigurationException(e);
		}
	}
}
