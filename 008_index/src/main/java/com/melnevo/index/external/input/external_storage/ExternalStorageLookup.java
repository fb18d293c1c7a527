/*
 * Decides which external storage configuration a project uses. An overwrite URI, read through a
 * supplier on every call, takes priority. It yields a synthetic S3 configuration built from the
 * URI's bucket. Otherwise the project's selected storage name is resolved through an
 * IExternalStorageProvider, and a name that is set but unknown is an error. One shared instance
 * comes from getInstance, and the public constructor fixes both overwrite values for tests.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.s3.S3UriParser;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * Looks up whether an external storage is used for a project.
 */
public class ExternalStorageLookup {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Both fields are suppliers, so every call to isOverwriteEnabled or getOverwriteUri evaluates
	 * them again rather than caching a value.
	 */
	private final Supplier<Boolean> overwriteExternalStorage;
	private final Supplier<Optional<String>> overwriteUri;

	/** @see ExternalStorageLookup#getInstance() */
	private ExternalStorageLookup() {
		this.overwriteUri = MelnevoSystemProperties.OVERWRITE_EXTERNAL_STORAGE_URI::getValue;
		// In the default instance, overwrite is enabled exactly when the overwrite URI property
		// has a value.
		this.overwriteExternalStorage = () -> overwriteUri.get().isPresent();
	}

	@TestOnly
	public ExternalStorageLookup(boolean overwriteExternalStorage, @Nullable String overwriteUri) {
		// Unlike the default instance, this lets overwrite be enabled with no URI, which
		// getOverwrittenExternalStorage handles by returning empty.
		this.overwriteExternalStorage = () -> overwriteExternalStorage;
		this.overwriteUri = () -> Optional.ofNullable(overwriteUri);
	}

	public static ExternalStorageLookup getInstance() {
		// The enum holder creates the instance once, on first use, under the JVM's class
		// initialization guarantee.
		return Singleton.INSTANCE.instance;
	}

	public Optional<IExternalStorageConfiguration> getStorageBackend(ProjectConfiguration project,
			IExternalStorageProvider externalStorageProvider) throws StorageException {
		// A project without an internal ID fails here with NullPointerException.
		return getStorageBackend(Objects.requireNonNull(project.getInternalId()), project.getExternalStorageBackend(),
				externalStorageProvider);
	}

	/**
	 * Returns the external storage for a project. If overwrite is active, the overwritten external storage is
	 * returned. Otherwise, the external storage with the given {@code externalStorageName} is returned, if present.
	 */
	public Optional<IExternalStorageConfiguration> getStorageBackend(InternalProjectId projectId,
			@Nullable String externalStorageName, IExternalStorageProvider externalStorageProvider
	) throws StorageException {
		// Overwrite wins over the project's own selection, even when the project names no storage
		// at all.
		if (isOverwriteEnabled()) {
			return getOverwrittenExternalStorage(projectId);
		}

		// A null or empty storage name means no external storage.
		if (StringUtils.isEmpty(externalStorageName)) {
			return Optional.empty();
		}

		Optional<IExternalStorageConfiguration> externalStorageBackend = externalStorageProvider.getExternalStorageBackend(
				externalStorageName);
		if (externalStorageBackend.isEmpty()) {
			// A name that is set but not found is an error rather than an empty result.
			throw new StorageException("Selected external storage '%s' not found in index.".formatted(externalStorageName));
		}

		return externalStorageBackend;
	}

	private Optional<IExternalStorageConfiguration> getOverwrittenExternalStorage(InternalProjectId projectId) {
		Optional<String> overwriteUri = getOverwriteUri();
		// In the default instance this branch cannot run, because enabled implies a URI; only the
		// test constructor reaches it.
		if (overwriteUri.isEmpty()) {
			LOGGER.debug("External storage overwrite is enabled, but no external storage URI is configured. External storage is disabled.");
			return Optional.empty();
		}

		// Only the bucket of the parsed URI is used, and the overwrite literal serves as both the
		// name and the id. URI.create throws IllegalArgumentException for a malformed URI.
		S3UriParser.ParsedUri parsedUri = S3UriParser.parseUri(URI.create(overwriteUri.get()));
		S3ExternalStorageConfiguration externalStorage = new S3ExternalStorageConfiguration("##external-storage-overwrite##",
				"##external-storage-overwrite##", parsedUri.getBucket(),
				"", false);
		LOGGER.debug("Project '{}' is now using external storage '{}'.", projectId, overwriteUri.get());
		return Optional.of(externalStorage);
	}

	public boolean isOverwriteEnabled() {
		return overwriteExternalStorage.get();
	}

	public Optional<String> getOverwriteUri() {
		return overwriteUri.get();
	}

	private enum Singleton {
		INSTANCE(new ExternalStorageLookup());

		private final ExternalStorageLookup instance;

		Singleton(ExternalStorageLookup instance) {
			this.instance = instance;
		}
	}
}
