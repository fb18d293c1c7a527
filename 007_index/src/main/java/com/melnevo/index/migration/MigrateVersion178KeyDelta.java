/*
 * Renames one serialized class in every value of the external-analysis-results store and leaves
 * the data itself as it was. migrateValue parses the stored bytes into an entity pool, renames the
 * class there, and serializes the pool's root entities back to bytes; the key is not used.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.test.ThreadSafe;

@ThreadSafe
public class MigrateVersion178KeyDelta extends BranchBasedStoreBatchMigratorBase {

	private static final String STORE_NAME = "external-analysis-results";
	private static final EStorageSystemVersion VERSION = EStorageSystemVersion.STORAGE_SYSTEM_V178;

	public MigrateVersion178KeyDelta() {
		super(VERSION, true);
	}

	@Override
	protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
			// The $ separates the nested class FileDelta from its enclosing class, as in Java
			// binary class names.
			entityPool.renameClass("com.melnevo.core.analysis.KeyDelta", "com.melnevo.index.external.ExternalAnalysisCommitInfo$FileDelta");
			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public String getStoreName() {
		return STORE_NAME;
	}
}
