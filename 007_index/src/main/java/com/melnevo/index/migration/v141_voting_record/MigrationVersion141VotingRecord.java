/*
 * Rewrites each stored voting record so it gains an empty list of relevant build jobs while
 * keeping its other six components. The constructor sets up one ClassNameMigrator that maps stored
 * class names to local copies; migrateValue then deserializes a byte value through it, casts the
 * result to the unmigrated record, copies it into the migrated record and serializes that back.
 * The remaining overrides tie the migrator to the "voting-records" store, storage version 141 and
 * the project migrator type.
 */
package com.melnevo.index.migration.v141_voting_record;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42ParentedCommitDescriptor;
import com.melnevo.index.migration.v133_voting_record.V133EVotingState;

import java.io.IOException;
import java.util.ArrayList;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Converts the {@link V141VotingRecordUnmigrated} in the remote storage to the
 * new {@link V141VotingRecordMigrated} format.
 */
@ThreadSafe
public class MigrationVersion141VotingRecord extends SerializedValueMigratorBase {

	/** {@link ClassNameMigrator} */
	private final ClassNameMigrator classNameMigrator;

	/** Constructor. */
	public MigrationVersion141VotingRecord() {
		super(true);
		classNameMigrator = new ClassNameMigrator();
		// The same stored class name is registered on the reading side here and on the writing
		// side below, so old bytes come back as the unmigrated record and the new record is
		// written under the original name.
		classNameMigrator.registerUnmigratedClass("com.melnevo.index.merge_request.voting.VotingRecord",
				V141VotingRecordUnmigrated.class);

		classNameMigrator.registerMigratedClass("com.melnevo.index.merge_request.voting.VotingRecord",
				V141VotingRecordMigrated.class);

		// These map class names that can appear nested inside a stored voting record, such as
		// commit descriptors, build jobs and the voting state, to their local copies.
		classNameMigrator.registerIntermediateClass("com.melnevo.index.merge_request.MergeRequestBuildJob",
				V141MergeRequestBuildJob.class);
		classNameMigrator.registerIntermediateClass("com.melnevo.index.merge_request.EMergeRequestBuildStatus",
				V141EMergeRequestBuildStatus.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitDescriptor",
				MigrateV42CommitDescriptor.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.ParentedCommitDescriptor",
				MigrateV42ParentedCommitDescriptor.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitAssociatedObjectBase",
				MigrateV42CommitAssociatedObjectBase.class);
		classNameMigrator.registerIntermediateClass("com.melnevo.index.merge_request.voting.VotingRecord$EVotingState"
				, V133EVotingState.class);
	}

	@Override
	protected byte[] migrateValue(byte[] value) throws StorageException {
		// The cast assumes every value in this store holds a voting record; any other root object
		// makes it throw a ClassCastException.
		V141VotingRecordUnmigrated oldRecord = (V141VotingRecordUnmigrated) classNameMigrator.deserialize(value);
		// Stored records carry no build jobs, so the list starts empty: a record with comment "ok"
		// and timeToVote 30 comes out with the same values and relevantBuildJobs [].
		V141VotingRecordMigrated newRecord = new V141VotingRecordMigrated(
				oldRecord.timestamp(),
				oldRecord.state(),
				oldRecord.commit(),
				oldRecord.comment(),
				oldRecord.partitionsIncludedInVote(),
				oldRecord.timeToVote(),
				new ArrayList<>()
		);

		return classNameMigrator.serialize(newRecord);
	}


	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
	}

	@Override
	public String getStoreName() {
		return "voting-records";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V141;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}
}
