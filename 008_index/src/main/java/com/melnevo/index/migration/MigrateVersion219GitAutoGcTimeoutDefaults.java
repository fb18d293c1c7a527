/*
 * Brings stored GitAutoGCOption objects in the server-options store up to version 219. Three int
 * timeout fields and the enableJGitFallback boolean are added when the class lacks them. For a
 * timeout field that already exists, instances holding null or a value of zero or less get the
 * default instead. Data without this class is left untouched. migrate, its helper and the field
 * migrator all write into the same entity pool.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

@ThreadSafe
public class MigrateVersion219GitAutoGcTimeoutDefaults extends SerializedValueMigratorBase {

	private static final String SERIALIZED_CLASS_NAME = "com.melnevo.index.repository.git.autogc.GitAutoGCOption";
	private static final String NATIVE_GIT_GC_TIMEOUT_FIELD = "nativeGitGcTimeoutMinutes";
	private static final String GLOBAL_MAINTENANCE_TRIGGER_TIMEOUT_FIELD = "globalMaintenanceTriggerTimeoutMinutes";
	private static final String JGIT_GC_TIMEOUT_FIELD = "jGitGcTimeoutMinutes";
	private static final String ENABLE_JGIT_FALLBACK_FIELD = "enableJGitFallback";

	public MigrateVersion219GitAutoGcTimeoutDefaults() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass serializedClass = entityPool.findClass(SERIALIZED_CLASS_NAME);
		if (serializedClass == null) {
			return;
		}

		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// Defaults applied: nativeGitGcTimeoutMinutes 10, globalMaintenanceTriggerTimeoutMinutes
		// 60, jGitGcTimeoutMinutes 30.
		addTimeoutFieldOrFixInvalid(entityPool, serializedClass, fieldMigrator, NATIVE_GIT_GC_TIMEOUT_FIELD, 10);
		addTimeoutFieldOrFixInvalid(entityPool, serializedClass, fieldMigrator, GLOBAL_MAINTENANCE_TRIGGER_TIMEOUT_FIELD,
				60);
		addTimeoutFieldOrFixInvalid(entityPool, serializedClass, fieldMigrator, JGIT_GC_TIMEOUT_FIELD, 30);
		// The boolean field is only added when missing; unlike the timeouts, existing values are
		// never rewritten, so a stored false stays false.
		if (serializedClass.getField(ENABLE_JGIT_FALLBACK_FIELD) == null) {
			fieldMigrator.addBooleanField(SERIALIZED_CLASS_NAME, ENABLE_JGIT_FALLBACK_FIELD, true);
		}
	}

	/**
	 * Adds fieldName with defaultValue when the class does not declare it, and returns at once,
	 * since there are no old values to check. Otherwise it repairs existing instances: for
	 * jGitGcTimeoutMinutes with default 30, a stored 0 or -5 becomes 30 while 45 is kept.
	 */
	private static void addTimeoutFieldOrFixInvalid(SerializedEntityPool entityPool, SerializedClass serializedClass,
			SerializedClassFieldMigrator fieldMigrator, String fieldName, int defaultValue) throws IOException {
		if (serializedClass.getField(fieldName) == null) {
			fieldMigrator.addIntField(SERIALIZED_CLASS_NAME, fieldName, defaultValue);
			return;
		}

		for (SerializedObject instance : SerializedEntityUtils.findInstancesOf(serializedClass, entityPool)) {
			// Null counts as invalid as well, covering instances that hold no value for the field.
			Integer val = (Integer) instance.getFieldValue(fieldName);
			if (val == null || val <= 0) {
				instance.setFieldValue(fieldName, defaultValue);
			}
		}
	}

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V219;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}
}
