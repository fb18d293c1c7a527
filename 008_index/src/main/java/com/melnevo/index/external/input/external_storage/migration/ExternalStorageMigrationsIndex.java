package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.index.external.input.external_storage.FileSystemExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration;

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
import org.jspecify.annotations.NullMarked;

/**
 * Stores information about which projects are currently being migrated to an external storage.
 */
@NullMarked
@Index(
		name = ExternalStorageMigrationsIndex.INDEX_NAME,
		valueClasses = {S3ExternalStorageConfiguration.class, FileSystemExternalStorageConfiguration.class}
)
public class ExternalStorageMigrationsIndex implements IGlobalIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String INDEX_NAME = "external-storage-migrations";

	private final ValueIndex<IExternalStorageConfiguration> delegate;

	public ExternalStorageMigrationsIndex(IStore store) {
		// Values are serialized, which is why both concrete storage configuration classes are
		// listed in the index annotation.
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Enables the migration mode for the given internal project to the given external storage.
	 *
	 * @return true if the migration mode was enabled successfully, false if the project is already migrating to the
	 * exact same external storage configuration.
	 */
	public boolean enableMigrationModeForProject(
			InternalProjectId internalProjectId,
			IExternalStorageConfiguration targetStorage
	) throws StorageException {
		// Locks on the class, not the instance, so the check-then-set stays atomic across all
		// instances within this JVM.
		synchronized (ExternalStorageMigrationsIndex.class) {
			var existingTarget = getMigrationTarget(internalProjectId);
			if (existingTarget.isPresent()) {
				// Relies on equals of the storage configuration; an equal target repeats the
				// request harmlessly and returns false.
				if (existingTarget.get().equals(targetStorage)) {
					LOGGER.info("Migration is already enabled. Nothing to do.");
					return false;
				}
				// A different target is a client error; it must be stopped via stopMigration
				// before a new target can be set.
				throw new BadRequestException(
						"Migration is already enabled for external storage '%s'. A project can only migrate to one external storage at a time.".formatted(
								existingTarget.get()));
			}
			// Keyed by the project id's string form; all lookups must use the same toString key.
			delegate.setValue(internalProjectId.toString(), targetStorage);
			return true;
		}
	}

	/**
	 * Returns the migration target (external storage) for the given internal project, if it is currently migrating to
	 * an external storage.
	 */
	public Optional<IExternalStorageConfiguration> getMigrationTarget(InternalProjectId projectId) throws StorageException {
		// A missing key means the project is not migrating.
		return Optional.ofNullable(delegate.getValue(projectId.toString()));
	}

	/**
	 * Returns true if the given internal project is currently migrating to an external storage.
	 */
	public boolean isMigrating(InternalProjectId projectId) throws StorageException {
		return getMigrationTarget(projectId).isPresent();
	}

	/**
	 * Stops the migration mode for the given internal project.
	 */
	public void stopMigration(InternalProjectId projectId) throws StorageException {
		// Not synchronized with enableMigrationModeForProject; removing a key that is absent is
		// left to ValueIndex.
		delegate.removeValue(projectId.toString());
	}
}
