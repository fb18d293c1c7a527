/*
 * Upgrades stored server options so that serialized GlobalSapSystemConnectionOption objects end up
 * with a usable abapSystemLogonTimeout. migrate looks the class up in the entity pool and branches
 * on whether it already has the field. If the field is missing, it adds the field as an int with 5
 * through SerializedClassFieldMigrator. Otherwise it rewrites to 5 each instance whose value is
 * null or fails isLogonConnectionTimeoutValid. getStoreName, getVersion and getType tell the base
 * class which store, storage version and migrator type this applies to.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Ensures that {@link GlobalSapSystemConnectionOption}'s {@link GlobalSapSystemConnectionOption#abapSystemLogonTimeout}
 * field exists.
 */
@ThreadSafe
public class MigrateVersion196AbapSystemLogonTimeout extends SerializedValueMigratorBase {

	/**
	 * Must match the serialized class name exactly, since both findClass and addIntField look the
	 * class up by this string.
	 */
	private static final String SERIALIZED_CLASS_NAME = "com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption";
	private static final String FIELD_NAME = "abapSystemLogonTimeout";

	public MigrateVersion196AbapSystemLogonTimeout() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass serializedClass = entityPool.findClass(SERIALIZED_CLASS_NAME);
		// A pool with no class of this name holds no instances to fix, so it is left unchanged.
		if (serializedClass == null) {
			return;
		}

		if (serializedClass.getField(FIELD_NAME) == null) {
			SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
			// Passes 5, the same default the else branch writes for missing or invalid values.
			fieldMigrator.addIntField(SERIALIZED_CLASS_NAME, FIELD_NAME, 5);
		} else {
			List<SerializedObject> instances = SerializedEntityUtils.findInstancesOf(serializedClass, entityPool);
			for (SerializedObject serializedObject : instances) {
				Integer timeout = (Integer) serializedObject.getFieldValue(FIELD_NAME);
				// Example: a stored value that isLogonConnectionTimeoutValid rejects becomes 5,
				// while a valid value is kept as it is.
				if (timeout == null || !GlobalSapSystemConnectionOption.isLogonConnectionTimeoutValid(timeout)) {
					// Reset missing or invalid timeouts to the default
					serializedObject.setFieldValue(FIELD_NAME, 5);
				}
			}
		}
	}

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V196;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}
}
