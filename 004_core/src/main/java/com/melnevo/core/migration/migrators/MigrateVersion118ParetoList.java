/*
 * Renames the Pareto descriptor class inside the serialized values of the project-scoped
 * "pareto-list" store for version 118. The public constructor fixes the compression flag to true
 * and passes it to SerializedValueMigratorBase, which hands each entity pool to migrate.
 * isHiddenKey singles out one bookkeeping key for that base class.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Renames the {@code com.melnevo.index.testimpact.ParetoListDescriptor}
 * class used by the Pareto list store to {@code
 * com.melnevo.index.testimpact.TestListDescriptor}.
 */
@ThreadSafe
public class MigrateVersion118ParetoList extends SerializedValueMigratorBase {

	/**
	 * Matched by exact string equality, so a key that only contains this text is not reported as
	 * hidden.
	 */
	private static final String IGNORED_KEY = "last-change-timestamp-key";

	/**
	 * Standard constructor.
	 */
	public MigrateVersion118ParetoList() {
		// Stored values are taken as compressed by default; the private constructor is the only
		// path by which the flag reaches the base class.
		this(true);
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	public String getStoreName() {
		return "pareto-list";
	}

	/**
	 * Constructor.
	 * 
	 * @param compressed default value indicating wether the values in the store
	 *                   are compressed.
	 */
	private MigrateVersion118ParetoList(boolean compressed) {
		super(compressed);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException {
		renameClass("com.melnevo.index.testimpact.ParetoListDescriptor",
				"com.melnevo.index.testimpact.TestListDescriptor", entityPool);
	}

	@Override
	protected boolean isHiddenKey(byte[] key) {
		return IGNORED_KEY.equals(StringUtils.bytesToString(key));
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V118;
	}

}
