/*
 * Rewrites serialized values of the global external-storage-backends store for storage version
 * 204. Legacy ExternalStorageBackend objects lose their protocol field, and the protocol enum
 * entities are removed. Two of their fields are renamed, and then the class itself is renamed to
 * S3ExternalStorageConfiguration. The static helper that holds these steps is also called by the
 * version 210 session migrator, so any change to it affects both stores.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrator that updates external storage backends to generic fields in storage version 204
 */
@ThreadSafe
public class MigrateVersion204RenameExternalStorageBackend extends SerializedValueMigratorBase {
	protected MigrateVersion204RenameExternalStorageBackend() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException {
		migratePre204ExternalStorage(entityPool);
	}

	/**
	 * Migrates serialized instances of the legacy ExternalStorageBackend class in the given entity pool to
	 * S3ExternalStorageConfiguration.
	 */
	static void migratePre204ExternalStorage(SerializedEntityPool entityPool) throws IOException {
		// Every lookup, removal and rename below matches on this fully qualified name, so it must
		// equal the class name as stored in the serialized data.
		String oldClassName = "com.melnevo.index.external.input.external_storage.ExternalStorageBackend";

		// The protocol field is dropped from the old class in the same pass that deletes the
		// protocol entity type.
		new SerializedClassFieldMigrator(entityPool).removeField(oldClassName, "backendProtocol");
		entityPool.removeEntitiesOfType(
				"com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol");

		// Rename fields of the old class to those of S3ExternalStorageConfiguration
		SerializedClass oldClass = entityPool.findClass(oldClassName);
		// If the pool has no class of this name, the field renames are skipped, but the class
		// rename below still runs.
		if (oldClass != null) {
			oldClass.renameField("repositoryOrBucketName", "bucketName");
			oldClass.renameField("externalStorageBackendName", "name");
		}

		// Rename class of all old S3 Configuration
		entityPool.renameClass(oldClassName,
				"com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration");
	}

	@Override
	public String getStoreName() {
		return "external-storage-backends";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V204;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}
}
