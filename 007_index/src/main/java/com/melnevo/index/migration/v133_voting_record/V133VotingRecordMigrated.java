/*
 * Voting record after migration: same as the unmigrated record, except that included partitions
 * map to a write timestamp, which the migration sets to -1.
 */
package com.melnevo.index.migration.v133_voting_record;

import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;

import java.io.Serializable;
import java.util.Map;

public record V133VotingRecordMigrated(long timestamp,
									   V133EVotingState state,
									   MigrateV42CommitDescriptor commit, String comment,
									   Map<String, Long> partitionsIncludedInVote, long timeToVote) implements Serializable {
	private static final long serialVersionUID = -1L;
}
