package com.melnevo.index.merge_request.voting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.MergeRequestBuildJob;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/** Information about a vote for a particular commit. */
@IndexValueClass(containedInBackup = true)
public class VotingRecord implements Serializable {

	private static final long serialVersionUID = -1L;
	/**
	 * Sentinel shared by timestamp and timeToVote, so a real value of -1 cannot be told apart from
	 * "absent".
	 */
	private static final long NO_TIMESTAMP_VALUE = -1L;

	/**
	 * The timestamp for the record in milliseconds since the epoch. This is -1
	 * if the record has no timestamp.
	 */
	@JsonProperty("timestamp")
	private long timestamp;

	/**
	 * The state resulting at the end of voting (i.e. VOTED or SKIPPED on success or
	 * ERROR in case of a failure).
	 */
	@JsonProperty("state")
	public final EVotingState state;

	/** The descriptor of the voted-on commit. May be <code>null</code> if no commit existed when voting. */
	@JsonProperty("commit")
	public final @Nullable CommitDescriptor commit;

	/**
	 * Comment describing the operations carried out.
	 */
	@JsonProperty("comment")
	public final String comment;

	/**
	 * The timestamps of partitions considered for this vote, mapped by partition
	 * name.
	 */
	@JsonProperty("partitionsIncludedInVote")
	private final @Nullable Map<String, Long> partitionsIncludedInVote;

	/** The time it took in milliseconds to cast the vote. */
	@JsonProperty("timeToVote")
	private long timeToVote = NO_TIMESTAMP_VALUE;

	/** The external build jobs that Melnevo observed for the commits and that are relevant for the MR. */
	@JsonProperty("relevantBuildJobs")
	private final List<MergeRequestBuildJob> relevantBuildJobs;

	/**
	 * Used by Jackson; timeToVote is not a constructor parameter and keeps its -1 default until
	 * setTimeToVote is called.
	 */
	@JsonCreator
	private VotingRecord(@JsonProperty("state") EVotingState state,
						 @JsonProperty("commit") @Nullable CommitDescriptor commit,
						 @JsonProperty("comment") String comment,
						 @JsonProperty("partitionsIncludedInVote") @Nullable Map<String, Long> partitionsIncludedInVote,
						 @JsonProperty("timestamp") long timestamp,
						 @JsonProperty("relevantBuildJobs") List<MergeRequestBuildJob> relevantBuildJobs) {
		this.state = state;
		this.commit = commit;
		this.comment = comment;
		this.partitionsIncludedInVote = partitionsIncludedInVote;
		this.timestamp = timestamp;
		this.relevantBuildJobs = relevantBuildJobs;
	}

	/**
	 * Stamps the record with the current wall clock time at creation.
	 */
	private VotingRecord(EVotingState state,
						 @Nullable CommitDescriptor commit,
						 String comment,
						 @Nullable Map<String, Long> partitionsIncludedInVote,
						 List<MergeRequestBuildJob> relevantBuildJobs) {
		this(state, commit, comment, partitionsIncludedInVote, System.currentTimeMillis(), relevantBuildJobs);
	}

	public EVotingState getState() {
		return state;
	}

	/** The timestamp of the record in milliseconds since the epoch, or {@link Optional#empty()} if the record has no timestamp. */
	public Optional<Long> getTimestamp() {
		if (timestamp == NO_TIMESTAMP_VALUE) {
			return Optional.empty();
		}
		return Optional.of(timestamp);
	}

	public String getComment() {
		return comment;
	}

	/**
	 * Records stored with a null partition map read back as empty, so callers never see null.
	 */
	public Map<String, Long> getPartitionsIncludedInVote() {
		if (partitionsIncludedInVote == null) {
			return Collections.emptyMap();
		}
		return partitionsIncludedInVote;
	}

	public List<MergeRequestBuildJob> getRelevantBuildJobs() {
		return relevantBuildJobs;
	}

	/**
	 * Truncates to whole seconds, e.g. 59999 ms gives 59.
	 */
	public Optional<Long> getTimeToVoteInSeconds() {
		if (timeToVote == NO_TIMESTAMP_VALUE) {
			return Optional.empty();
		}
		return Optional.of(TimeUnit.MILLISECONDS.toSeconds(timeToVote));
	}

	/**
	 * Null resets to the sentinel, making getTimeToVoteInSeconds return empty.
	 */
	public void setTimeToVote(@Nullable Long timeToVote) {
		this.timeToVote = Objects.requireNonNullElse(timeToVote, NO_TIMESTAMP_VALUE);
	}

	public void setTimestamp(@Nullable Long timestamp) {
		this.timestamp = Objects.requireNonNullElse(timestamp, NO_TIMESTAMP_VALUE);
	}

	@Override
	public String toString() {
		return "VotingRecord{" + "timestamp=" + timestamp + ", state=" + state + ", comment='" + comment + '\'' + ", voted on partitions="
				+ partitionsIncludedInVote + ", relevant build jobs=" + relevantBuildJobs + '}';
	}

	/**
	 * A null partition list is kept as null rather than an empty map; both read back empty through
	 * getPartitionsIncludedInVote.
	 */
	@VisibleForTesting
	public static VotingRecord successful(EVotingState state, CommitDescriptor commit, String comment,
										  PairList<String, Long> partitionsIncludedInVote,
										  List<MergeRequestBuildJob> relevantBuildJobs) {
		if (partitionsIncludedInVote != null) {
			return new VotingRecord(state, commit, comment, partitionsIncludedInVote.toMap(), relevantBuildJobs);
		} else {
			return new VotingRecord(state, commit, comment, null, relevantBuildJobs);
		}
	}

	static VotingRecord error(CommitDescriptor commit, String comment) {
		return new VotingRecord(EVotingState.ERROR, commit, comment, Collections.emptyMap(), Collections.emptyList());
	}

	public static VotingRecord skipped(CommitDescriptor commit, String comment) {
		return new VotingRecord(EVotingState.SKIPPED, commit, comment, Collections.emptyMap(), Collections.emptyList());
	}

	public static VotingRecord unvoted() {
		// Uses the no-timestamp sentinel, so getTimestamp is empty for unvoted records.
		return new VotingRecord(EVotingState.UNVOTED, null, "Melnevo has not yet voted.", Collections.emptyMap(), NO_TIMESTAMP_VALUE, Collections.emptyList());
	}

	/**
	 * What we did regarding voting. Use {@link VotingRecord#getState()} to read this.
	 */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum EVotingState {

		/** We voted unconditionally (at least for some integration). No details. */
		VOTED(true),

		/** No voting took place. */
		SKIPPED(false),

		/** Some error occurred. */
		ERROR(false),

		/** Voted with positive verdict. */
		VOTED_POSITIVE(true),

		/** Voted with negative verdict. */
		VOTED_NEGATIVE(true),

		/** Melnevo has not voted. */
		UNVOTED(false),

		/**
		 * Melnevo has voted, but the build jobs are still incomplete, so a re-vote should happen later.
		 */
		VOTED_INCOMPLETE_BUILD(false),

		/** Only commented, did not vote. */
		COMMENTED(true),

		/**
		 * When Melnevo runs in shadow mode, we skip the actual communication with the
		 * API. The comment contains which system we would've voted/commented on.
		 */
		VOTING_DISABLED(true);

		/**
		 * Whether the state implies that we voted/commented and also have successfully created the index entries
		 * required for voting. Note that VOTING_DISABLED is also considered to be successful here.
		 */
		private final boolean isSuccessfulAndComplete;

		/**
		 * The flag marks which states count as a finished vote when the index checks whether to
		 * vote again; VOTED_INCOMPLETE_BUILD is false so a re-vote happens later.
		 */
		EVotingState(boolean isSuccessfulAndComplete) {
			this.isSuccessfulAndComplete = isSuccessfulAndComplete;
		}

		/** Indicates that the state was successful and complete, as described above. */
		public boolean isSuccessfulAndComplete() {
			return isSuccessfulAndComplete;
		}
	}
}
