/*
 * Rewrites EventAnnouncement entries in the global event-announcement-index store. It first cuts
 * the last six characters off the string values of startIsoDateTime and endIsoDateTime, then
 * renames those fields to startIsoLocalDateTime and endIsoLocalDateTime. The value updates name
 * the old fields, so they must run before the renames.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

@ThreadSafe
public class MigrateVersion114EventAnnouncementFieldsRename extends SerializedValueMigratorBase {
	private static final String CLASS_NAME = "com.melnevo.index.event_announcement.EventAnnouncement";

	private static final String OLD_START_FIELD_NAME = "startIsoDateTime";
	private static final String OLD_END_FIELD_NAME = "endIsoDateTime";
	private static final String NEW_START_FIELD_NAME = "startIsoLocalDateTime";
	private static final String NEW_END_FIELD_NAME = "endIsoLocalDateTime";

	public MigrateVersion114EventAnnouncementFieldsRename() {
		super(false);
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public String getStoreName() {
		return "event-announcement-index";
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// Example: a 25-character value keeps its first 19 characters. A value shorter than six
		// characters gives substring a negative end index, so it throws
		// StringIndexOutOfBoundsException and the migration stops with that exception.
		fieldMigrator.updateStringFieldValue(CLASS_NAME, OLD_START_FIELD_NAME,
				startValue -> startValue.substring(0, startValue.length() -
						6));
		fieldMigrator.updateStringFieldValue(CLASS_NAME, OLD_END_FIELD_NAME,
				startValue -> startValue.substring(0, startValue.length() -
						6));
		// Both renames come after both value updates because those update calls look the fields up
		// by their old names.
		fieldMigrator.renameField(CLASS_NAME, OLD_START_FIELD_NAME, NEW_START_FIELD_NAME);
		fieldMigrator.renameField(CLASS_NAME, OLD_END_FIELD_NAME, NEW_END_FIELD_NAME);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V114;
	}
}
