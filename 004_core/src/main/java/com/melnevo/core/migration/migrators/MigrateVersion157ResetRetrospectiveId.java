/*
 * Sets the retrospectiveId of every QualityReport instance to 0 in each value of the global
 * quality-reports-index store, as the migration to version 157. The base class hands each stored
 * value's entity pool to migrate, and this class only changes field values in that pool.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Resets the retrospective ID of all stored quality reports. */
@ThreadSafe
public class MigrateVersion157ResetRetrospectiveId extends SerializedValueMigratorBase {

	protected MigrateVersion157ResetRetrospectiveId() {
		super(false);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass qualityReportClass = entityPool.findClass("com.melnevo.index.quality_report.QualityReport");
		// All instances of the report class in this value's pool are collected, not only the root
		// entity.
		List<SerializedObject> reports = SerializedEntityUtils.findInstancesOf(qualityReportClass, entityPool);
		for (SerializedObject report : reports) {
			// The value is overwritten with 0 whatever it held before, so running the migration
			// again gives the same result.
			report.setFieldValue("retrospectiveId", 0);
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V157;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public String getStoreName() {
		return "quality-reports-index";
	}

}
