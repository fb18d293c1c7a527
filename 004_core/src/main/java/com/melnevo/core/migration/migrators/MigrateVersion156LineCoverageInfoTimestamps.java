/*
 * Rewrites each serialized value of the external-analysis-results store for version 156, so that
 * LineCoverageInfo drops its single timestamp field and gains separate upload-commit and
 * code-commit timestamp fields. The base class calls migrateValue for each entry. This class
 * parses the value into an entity pool, changes the class fields there, and reserializes the root
 * entities.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the {@link LineCoverageInfo} stored in the "external-analysis-results"
 * index to replace the timestamp field by two fields to differentiate the code
 * and upload commit timestamp.
 */
@ThreadSafe
public class MigrateVersion156LineCoverageInfoTimestamps extends BranchBasedStoreBatchMigratorBase {

	/** {@link LineCoverageInfo} */
	private static final String LINE_COVERAGE_INFO_CLASS = "org.solmerio.engine.sourcecode.coverage.LineCoverageInfo";

	protected MigrateVersion156LineCoverageInfoTimestamps() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V156, true);
	}

	@Override
	protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);

			migrateLineCoverageInfos(entityPool);

			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			// Parse and serialize failures surface as StorageException, which is all that
			// migrateValue may throw.
			throw new StorageException(e);
		}
	}

	private static void migrateLineCoverageInfos(SerializedEntityPool entityPool) throws IOException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// The old timestamp is dropped, not copied, so neither new field inherits its value.
		fieldMigrator.removeField(LINE_COVERAGE_INFO_CLASS, "timestamp");
		// Existing instances get -1 in both new fields, because the removed timestamp gives no
		// value to split between them.
		fieldMigrator.addLongField(LINE_COVERAGE_INFO_CLASS, "uploadCommitTimestamp", -1L);
		fieldMigrator.addLongField(LINE_COVERAGE_INFO_CLASS, "codeCommitTimestamp", -1L);
	}

	@Override
	public String getStoreName() {
		return "external-analysis-results";
	}

}
