/*
 * Renames classes in the project notification rules store at version 140 by applying the pool
 * renaming that MigrateVersion131OrgSolmerioEngineService already provides. The abstract class
 * fixes the version, and its one nested subclass supplies store name, compression and migrator
 * type.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Base migrator for stores in which classes of the package
 * {@code org.solmerio.engine.service} need to be renamed, reusing the renaming of
 * {@link MigrateVersion131OrgSolmerioEngineService}.
 */
@ThreadSafe
public abstract class MigrateVersion140OrgSolmerioEngineService extends SerializedValueMigratorBase {

	private final String storeName;

	private final EStorageMigratorType type;

	/** Constructor. */
	protected MigrateVersion140OrgSolmerioEngineService(String storeName, boolean compressed,
			EStorageMigratorType type) {
		// compressed is passed on to the base class unchanged.
		super(compressed);
		this.storeName = storeName;
		this.type = type;
	}

	@Override
	public final EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V140;
	}

	@Override
	public final String getStoreName() {
		return storeName;
	}

	@Override
	public final EStorageMigratorType getType() {
		return type;
	}

	@Override
	public final Set<String> getAdditionalStoreNames() {
		// Final and delegating, so subclasses cannot widen the set of migrated stores.
		return super.getAdditionalStoreNames();
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		// All value changes come from the static migratePool of the version 131 migrator; nothing
		// specific to version 140 is done here.
		MigrateVersion131OrgSolmerioEngineService.migratePool(entityPool);
	}

	/**
	 * {@link MigrateVersion140OrgSolmerioEngineService} for
	 * {@code project-notification-rules}.
	 */
	@ThreadSafe
	public static class MigrateProjectNotificationRuleIndex extends MigrateVersion140OrgSolmerioEngineService {

		/** Constructor. */
		public MigrateProjectNotificationRuleIndex() {
			// project-notification-rules is a global, compressed store.
			super("project-notification-rules", true, EStorageMigratorType.GLOBAL);
		}

	}
}
