package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the findings baseline option value for cases where the old way to
 * url-encode the token apply. The stored token is decoded from its url-encoded
 * UTF-8 form.
 * <p>
 * The migration assumes that every value written to this store is intended to
 * be a byte string that maps onto one UTF-8 character. Logically this makes
 * sense since the token is part of a url.
 */
@ThreadSafe
public class MigrateVersion182FindingsBaseliningOption extends SerializedValueMigratorBase {

	/**
	 * The fully qualified name must match the serialized class name exactly. If it does not match,
	 * no values are changed.
	 */
	private static final String OPTION_CLASS_NAME = "com.melnevo.index.baseline.FindingsBaseliningOption";
	private static final String FIELD_NAME = "baselineUrlToken";

	protected MigrateVersion182FindingsBaseliningOption() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V182;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {

		// Every stored token of this class is URL-decoded once. Running the migration again would
		// decode already-decoded values a second time.
		new SerializedClassFieldMigrator(entityPool)
				.updateStringFieldValue(OPTION_CLASS_NAME, FIELD_NAME, UrlUtils::decodeFromUtf8);
	}

	@Override
	public String getStoreName() {
		return "project-options";
	}
}
