/*
 * Migrates the project-scoped "voting-records" store at storage version 130. It wraps the entity
 * pool supplied by the base class in a field migrator and adds a long field named timeToVote to
 * serialized VotingRecord entities.
 */
package com.melnevo.index.migration;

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
public class MigrationVersion130VotingRecord extends SerializedValueMigratorBase {

	public MigrationVersion130VotingRecord() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V130;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	public String getStoreName() {
		return "voting-records";
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator serializedClassFieldMigrator = new SerializedClassFieldMigrator(entityPool);

		// The class is matched by its fully qualified name given as a string. Entities written
		// before the field existed get -1 as their timeToVote value.
		serializedClassFieldMigrator.addLongField("com.melnevo.index.merge_request.voting.VotingRecord", "timeToVote",
				-1L);
	}

}
