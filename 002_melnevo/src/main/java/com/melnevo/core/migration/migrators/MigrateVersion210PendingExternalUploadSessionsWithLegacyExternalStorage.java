/*
 * Migrates the project-level external-analysis-session store to storage version 210. It reuses the
 * version 204 backend rewrite on each parsed entity pool. The key filter narrows migration to keys
 * under the session index prefix.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the stored external analysis sessions that still contain the legacy external storage backend, using the
 * same migration as {@link MigrateVersion204RenameExternalStorageBackend}.
 */
@ThreadSafe
public class MigrateVersion210PendingExternalUploadSessionsWithLegacyExternalStorage
		extends SerializedValueMigratorBase {

	/**
	 * Built once from "s" by the partition store helper and compared byte by byte against each raw
	 * key.
	 */
	private static final byte[] SESSION_INDEX_PREFIX = DelegatingPartitionStore.buildStoragePathPrefix("s");

	protected MigrateVersion210PendingExternalUploadSessionsWithLegacyExternalStorage() {
		super(true);
	}

	@Override
	protected boolean isHiddenKey(byte[] key) {
		// A key stays visible only if the base class does not hide it and it begins with the
		// prefix bytes; any key lacking the prefix is hidden.
		return super.isHiddenKey(key) || !ByteArrayUtils.isPrefix(SESSION_INDEX_PREFIX, key);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException {
		// Applies the same field removals and renames as the global migrator, so sessions holding
		// old backend objects end up with the same S3 configuration layout.
		MigrateVersion204RenameExternalStorageBackend.migratePre204ExternalStorage(entityPool);
	}

	@Override
	public String getStoreName() {
		return "external-analysis-session";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V210;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}
}
