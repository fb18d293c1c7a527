/*
 * Adds a loginEnabled boolean field, set to true, to serialized LDAP server descriptions in the
 * server-options store. The inherited base hands migrate an entity pool, and migrate passes the
 * whole change to a SerializedClassFieldMigrator. The migrator is tied to storage version V146 and
 * reports itself as GLOBAL.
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

/**
 * Migrates server-options by adding the {@code loginEnabled} field (default {@code true}) to the LDAP server
 * descriptions.
 */
@ThreadSafe
public class MigrateVersion146LdapLogin extends SerializedValueMigratorBase {

	private static final String SERIALIZED_CLASS_NAME = "com.melnevo.core.authenticate.ldap.LDAPServerDescription";
	private static final String FIELD_NAME = "loginEnabled";
	private static final boolean DEFAULT_VALUE = true;

	/** {@inheritDoc} */
	@Override
	public String getStoreName() {
		// The name by which the migration framework picks the store whose values reach migrate.
		return "server-options";
	}

	/** Constructor */
	public MigrateVersion146LdapLogin() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V146;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// One call covers the class-definition change and the default value, so this method needs
		// no loop over instances of its own.
		fieldMigrator.addBooleanField(SERIALIZED_CLASS_NAME, FIELD_NAME, DEFAULT_VALUE);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

}
