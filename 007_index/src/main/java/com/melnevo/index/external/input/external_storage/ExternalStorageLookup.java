/*
 * Picks the external storage backend for a project. When the override is on, a backend built from
 * the override URI's bucket is returned and the project's configured storage name is ignored.
 * Otherwise the configured name is resolved through the caller's provider: an absent or empty name
 * means no external storage, and an unknown name raises StorageException. The production instance
 * comes from an enum holder, while the test constructor lets the enabled flag and the URI be set
 * independently.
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
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Determines the external storage to use for a project, supporting overrides through a system property. */
@NullMarked
public class ExternalStorageLookup {

	private static final Logger LOGGER = LogManager.getLogger();
	private final Supplier<Boolean> overwriteExternalStorage;
	private final Supplier<Optional<String>> overwriteUri;

	/**
	 * Both suppliers read the system property on every call, not once at construction. Because of
	 * this, the override is enabled exactly when a URI is present.
	 */
	private ExternalStorageLookup() {
		this.overwriteUri = MelnevoSystemProperties.OVERWRITE_EXTERNAL_STORAGE_URI::getValue;
		this.overwriteExternalStorage = () -> this.overwriteUri.get().isPresent();
	}

	/** Constructor for test-purposes only! */
	@TestOnly
	public ExternalStorageLookup(boolean overwriteExternalStorage, @Nullable String overwriteUri) {
		this.overwriteExternalStorage = () -> overwriteExternalStorage;
		this.overwriteUri = () -> Optional.ofNullable(overwriteUri);
	}

	public static ExternalStorageLookup getInstance() {
		return Singleton.INSTANCE.instance;
	}

	/**
	 * Retrieves the external storage for the given project, considering overrides.
	 */
	public Optional<ExternalStorageBackend> getStorageBackend(ProjectConfiguration project,
															   IExternalStorageProvider externalStorageProvider)
			throws StorageException {
		// Throws NullPointerException if the project has no internal id.
		return getStorageBackend(
				Objects.requireNonNull(project.getInternalId()),
				project.getExternalStorageBackend(),
				externalStorageProvider
		);
	}

	/**
	 * Retrieves the external storage for the given project, considering overrides.
	 */
	public Optional<ExternalStorageBackend> getStorageBackend(
			InternalProjectId projectId,
			@Nullable String externalStorageName,
			IExternalStorageProvider externalStorageProvider) throws StorageException {
		// The override takes precedence, so the provider is never consulted while it is enabled.
		if (isOverwriteEnabled()) {
			return getOverwrittenExternalStorage(projectId);
		} else if (StringUtils.isEmpty(externalStorageName)) {
			return Optional.empty();
		} else {
			Optional<ExternalStorageBackend> externalStorageBackend =
					externalStorageProvider.getExternalStorageBackend(externalStorageName);
			// An empty result here means the name is configured but unknown, which is treated as
			// an error rather than as disabled storage.
			if (externalStorageBackend.isEmpty()) {
				throw new StorageException("Selected external storage '%s' not found in index.".formatted(externalStorageName));
			}
			return externalStorageBackend;
		}
	}

	private Optional<ExternalStorageBackend> getOverwrittenExternalStorage(InternalProjectId projectId) {
		Optional<String> overwriteUri = getOverwriteUri();
		// With the production suppliers this branch is unreachable, since enabled implies a URI is
		// present; it can be reached only through the test constructor with true and a null URI.
		if (overwriteUri.isEmpty()) {
			LOGGER.debug("External storage overwrite is enabled, but no external storage URI is configured. External storage is disabled.");
			return Optional.empty();
		}
		// URI.create throws IllegalArgumentException for a malformed URI string. Only the bucket
		// of the parsed URI is kept, and the upload path prefix is left empty.
		S3UriParser.ParsedUri parsedUri = S3UriParser.parseUri(URI.create(overwriteUri.get()));
		// Currently, we don't differentiate between different protocols.
		final ExternalStorageBackend externalStorage = new ExternalStorageBackend(
				"##external-storage-overwrite##",
				"##external-storage-overwrite##",
				EExternalStorageBackendProtocol.S3,
				parsedUri.getBucket(),
				"",
				false,
				false
		);
		LOGGER.debug("Project '{}' is now using external storage '{}'.", projectId,
				overwriteUri.get());
		return Optional.of(externalStorage);
	}

	public boolean isOverwriteEnabled() {
		return overwriteExternalStorage.get();
	}

	public Optional<String> getOverwriteUri() {
		return overwriteUri.get();
	}

	/**
	 * The enum constant is created when Singleton is first initialized, on the first getInstance
	 * call. The JVM guarantees this happens once and is visible to all threads.
	 */
	private enum Singleton {

		INSTANCE(new ExternalStorageLookup());

		private final ExternalStorageLookup instance;

		Singleton(ExternalStorageLookup instance) {
			this.instance = instance;
		}
	}

}
