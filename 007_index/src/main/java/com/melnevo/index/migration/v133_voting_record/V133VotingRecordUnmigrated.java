/*
 * Stored voting record before migration, with included partitions as a plain list; the migration
 * reads values into this shape and converts them.
 */
package com.melnevo.index.migration.v133_voting_record;

import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;

import java.io.Serializable;
import java.util.List;

public record V133VotingRecordUnmigrated(long timestamp,
										 V133EVotingState state, MigrateV42CommitDescriptor commit,
										 String comment, List<String> partitionsIncludedInVote,
										 long timeToVote) implements Serializable {
	private static final long serialVersionUID = -1L;
}
