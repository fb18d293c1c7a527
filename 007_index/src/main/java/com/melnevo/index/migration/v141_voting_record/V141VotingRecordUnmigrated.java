/*
 * Holds a voting record as stored before version 141, with six components; the migrator reads it
 * and copies each component into the migrated record.
 */
package com.melnevo.index.migration.v141_voting_record;

import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.v133_voting_record.V133EVotingState;

import java.io.Serializable;
import java.util.Map;

public record V141VotingRecordUnmigrated(long timestamp, V133EVotingState state, MigrateV42CommitDescriptor commit,
										 String comment, Map<String, Long> partitionsIncludedInVote, long timeToVote) implements Serializable {

	private static final long serialVersionUID = -1;

}
