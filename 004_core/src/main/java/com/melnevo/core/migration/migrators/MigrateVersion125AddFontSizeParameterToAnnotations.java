/*
 * Adds an int "fontSize" field to the serialized TreeMapOutlineOptions class in report-slide
 * entity pools for version 125.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Adds the font size parameter to the treemap outline options */
@ThreadSafe
public class MigrateVersion125AddFontSizeParameterToAnnotations extends ReportSlideMigratorBase {

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// The fully qualified name must match the stored class name, and 24 is passed as the value
		// the new field is given.
		fieldMigrator.addIntField("com.melnevo.index.quality_report.slides.TreeMapOutlineOptions", "fontSize", 24);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V125;
	}
}
