package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;

import jakarta.ws.rs.BadRequestException;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Keeps track of the projects that are currently being migrated to external storage.
 */
@Index(name = ExternalStorageMigrationsIndex.INDEX_NAME, valueClasses = ExternalStorageBackend.class)
public class ExternalStorageMigrationsIndex implements IGlobalIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String INDEX_NAME = "external-storage-migrations";

	private final ValueIndex<ExternalStorageBackend> delegate;

	public ExternalStorageMigrationsIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * @return true if migration has been enabled for the given project and external storage backend, false if migration
	 * has already been enabled for the given project and external storage backend.
	 * @throws BadRequestException if migration has already been enabled for the given project, but with a different
	 * external storage backend.
	 */
	public boolean enableMigrationModeForProject(InternalProjectId internalProjectId,
			ExternalStorageBackend externalStorageBackend) throws StorageException {
		// Locking on the class makes the check-then-set atomic across all instances in this JVM,
		// so two concurrent requests cannot enable different backends for one project.
		synchronized (ExternalStorageMigrationsIndex.class) {
			Optional<ExternalStorageBackend> existingTarget = getMigrationTarget(internalProjectId);
			if (existingTarget.isPresent()) {
				// Enabling the same backend again is idempotent and returns false instead of
				// failing.
				if (existingTarget.get().equals(externalStorageBackend)) {
					LOGGER.info("Migration is already enabled. Nothing to do.");
					return false;
				}
				// A project may have at most one migration target; switching backends requires
				// stopping the current migration first.
				throw new BadRequestException("Migration is already enabled for external storage '%s'. A project can only migrate to one external storage at a time.".formatted(existingTarget.get()));
			}
			// Keys are the project id's string form; every lookup and removal must use the same
			// toString form.
			delegate.setValue(internalProjectId.toString(), externalStorageBackend);
			return true;
		}
	}

	/**
	 * Returns the value stored for the given project, ie the external storage backend that this project should be
	 * migrated to, or {@link Optional#empty()} if no migration is in progress for the given project.
	 * <p>
	 * If migration is in progress, new external analysis data will automatically be uploaded to the configured
	 * migration target external storage and when the data upload is finished, a trigger is scheduled, initiating the
	 * migration to the same.
	 *
	 * @param projectId a Melnevo project id.
	 * @return {@link Optional#empty()} if no migration currently in progress or configured for the given project,
	 * otherwise, contains the external storage backend that data should be migrated to.
	 */
	public Optional<ExternalStorageBackend> getMigrationTarget(InternalProjectId projectId) throws StorageException {
		// A missing key yields empty, which callers treat as no migration in progress.
		return Optional.ofNullable(delegate.getValue(projectId.toString()));
	}

	/**
	 * True exactly when a migration target is stored for the project.
	 */
	public boolean isMigrating(InternalProjectId projectId) throws StorageException {
		return getMigrationTarget(projectId).isPresent();
	}

	/**
	 * Removes the project from the migration index, so that it no longer has a migration target.
	 */
	public void stopMigration(InternalProjectId projectId) throws StorageException {
		// Removing the key is what ends a migration; afterwards getMigrationTarget returns empty.
		delegate.removeValue(projectId.toString());
	}
}
