/*
 * Extends the serialized SectionTitleSlideParameters with two string fields, an empty subtitle and
 * a subtitleColor of "#999", and renames its color field to titleColor. A single
 * SerializedClassFieldMigrator over the entity pool does all three steps by class name. The store
 * and migrator type come from ReportSlideMigratorBase, since neither is overridden here.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the existing {@code SectionTitleSlideParameters} by adding the
 * optional subtitle parameters.
 */
@ThreadSafe
public class MigrateVersion184AddSubTitleParameterSectionTitleSlide extends ReportSlideMigratorBase {

	private static final String SECTION_TITLE_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.SectionTitleSlide";
	/**
	 * The nested class is addressed by its binary name, with "$" between the outer and the inner
	 * class, which is the form the serialized data records.
	 */
	private static final String SECTION_TITLE_PARAMETER_CLASS = SECTION_TITLE_SLIDE_CLASS + "$SectionTitleSlideParameters";

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator migrator = new SerializedClassFieldMigrator(entityPool);

		// Existing parameter objects receive these defaults for the new fields: an empty subtitle
		// and "#999" as its color.
		migrator.addStringField(SECTION_TITLE_PARAMETER_CLASS, "subtitle", "");
		migrator.addStringField(SECTION_TITLE_PARAMETER_CLASS, "subtitleColor", "#999");
		migrator.renameField(SECTION_TITLE_PARAMETER_CLASS, "color", "titleColor");
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V184;
	}
}
