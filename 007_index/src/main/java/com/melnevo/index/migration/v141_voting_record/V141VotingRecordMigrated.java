package com.melnevo.index.migration.v141_voting_record;

import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.v133_voting_record.V133EVotingState;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A voting record contains information about which state the vote has (currently voting/completed) and what commit was the latest commit at the time the
 * voting started as well as the comment that was associated with the voting record.
 *
 * @param partitionsIncludedInVote Storage partitions included in the vote, mapped to their store state.
 * @param relevantBuildJobs Build jobs which are relevant to the voting.
 */
public record V141VotingRecordMigrated(long timestamp, V133EVotingState state, MigrateV42CommitDescriptor commit,
									   String comment, Map<String, Long> partitionsIncludedInVote, long timeToVote,
									   List<MergeRequestBuildJob> relevantBuildJobs) implements Serializable {

	/** The serialization version of the voting record. */
	private static final long serialVersionUID = -1;

}
