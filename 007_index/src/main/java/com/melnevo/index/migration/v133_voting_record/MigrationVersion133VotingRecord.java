/*
 * Rewrites each stored voting record so that its list of included partitions becomes a map from
 * partition to write timestamp. A ClassNameMigrator configured in the constructor reads the stored
 * bytes into the unmigrated record. migrateValue then copies every other component unchanged into
 * the migrated record, and the same migrator writes it back. The entity-pool hook does no work.
 */
package com.melnevo.index.migration.v133_voting_record;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42ParentedCommitDescriptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.test.ThreadSafe;

@ThreadSafe
public class MigrationVersion133VotingRecord extends SerializedValueMigratorBase {
	/**
	 * Configured only in the constructor, then used by every migrateValue call for both reading
	 * and writing.
	 */
	private final ClassNameMigrator classNameMigrator;

	public MigrationVersion133VotingRecord() {
		super(true);
		this.classNameMigrator = new ClassNameMigrator();
		// The same stored class name is registered for the old and the new record shape.
		// Deserialize must yield V133VotingRecordUnmigrated, as the cast in migrateValue requires,
		// and the migrated record is serialized in its place.
		this.classNameMigrator
				.registerUnmigratedClass(
						"com.melnevo.index.merge_request.voting.VotingRecord",
						V133VotingRecordUnmigrated.class);
		this.classNameMigrator
				.registerMigratedClass(
						"com.melnevo.index.merge_request.voting.VotingRecord",
						V133VotingRecordMigrated.class);
		// The record's nested types, the commit descriptor with its bases and the voting-state
		// enum, are mapped to local copies so the whole object graph can be read and written.
		this.classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.CommitDescriptor",
				MigrateV42CommitDescriptor.class);
		this.classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.ParentedCommitDescriptor",
				MigrateV42ParentedCommitDescriptor.class);
		this.classNameMigrator
				.registerIntermediateClass(
						"org.solmerio.engine.index.shared.CommitAssociatedObjectBase",
						MigrateV42CommitAssociatedObjectBase.class);
		this.classNameMigrator
				.registerIntermediateClass(
						"com.melnevo.index.merge_request.voting.VotingRecord$EVotingState",
						V133EVotingState.class);
	}

	@Override
	protected byte[] migrateValue(byte[] value) throws StorageException {
		V133VotingRecordUnmigrated oldRecord = (V133VotingRecordUnmigrated) this.classNameMigrator
				.deserialize(value);

		// The old record holds no per-partition time, so every partition is mapped to -1L. For
		// example, [a, b] becomes {a=-1, b=-1}. Duplicates collapse into one key, and a null list
		// yields an empty map rather than null.
		Map<String, Long> partitionToWriteTimestampMap = new HashMap<>();
		List<String> partitions = oldRecord.partitionsIncludedInVote();
		if (partitions != null) {
			for (String partition : oldRecord.partitionsIncludedInVote()) {
				partitionToWriteTimestampMap.put(partition, -1L);
			}
		}
		V133VotingRecordMigrated newRecord =
				new V133VotingRecordMigrated(oldRecord.timestamp(),
						oldRecord.state(), oldRecord.commit(),
						oldRecord.comment(), partitionToWriteTimestampMap,
						oldRecord.timeToVote());

		return this.classNameMigrator.serialize(newRecord);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException {
		// Intentionally left blank, the values are migrated in migrateValue.
	}

	@Override
	public String getStoreName() {
		return "voting-records";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V133;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}
}
