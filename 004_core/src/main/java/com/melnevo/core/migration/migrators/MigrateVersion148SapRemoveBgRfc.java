/*
 * Visits every AbapSystemDescription instance in the global server-options store at version V148.
 * Each one whose useBgRfcForAsynchronousSynchronization flag is true gets
 * executeFullSynchronizationAsynchronously set to false. All other values and fields are left as
 * stored.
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
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates old entries in the SAP-config store that were created via the backgroundRFC approach.
 */
@ThreadSafe
public class MigrateVersion148SapRemoveBgRfc extends SerializedValueMigratorBase {

	private static final String SERIALIZED_CLASS_NAME = "com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription";

	private static final String TRIGGER_FIELD_NAME = "useBgRfcForAsynchronousSynchronization";

	private static final String TARGET_FIELD_NAME = "executeFullSynchronizationAsynchronously";

	/**
	 * Constructor.
	 */
	public MigrateVersion148SapRemoveBgRfc() {
		// Values of this store are handled as compressed.
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass serializedClass = entityPool.findClass(SERIALIZED_CLASS_NAME);
		if (serializedClass == null) {
			// no SAP system descriptions stored, nothing to migrate
			return;
		}

		for (SerializedObject serializedObject : SerializedEntityUtils.findInstancesOf(serializedClass, entityPool)) {
			// The cast expects the field to hold a Boolean. A null value is treated like false by
			// the check below.
			Boolean triggerField = (Boolean) serializedObject.getFieldValue(TRIGGER_FIELD_NAME);

			// Only a true trigger changes anything, and the trigger field itself is not touched.
			// So trigger true with target true ends as true and false, while objects whose trigger
			// is false or null keep their target unchanged.
			if (triggerField != null && triggerField) {
				serializedObject.setFieldValue(TARGET_FIELD_NAME, Boolean.FALSE);
			}
		}
	}

	@Override
	public String getStoreName() {
		return "server-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V148;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}
}
