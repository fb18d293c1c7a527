package com.melnevo.index.merge_request.voting;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.EnumSet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Custom exception to wrap exceptions related to MR voting in a {@link VotingRecord}.
 */
public abstract class VotingException extends Exception {

	private static final long serialVersionUID = 1L;

	private final VotingRecord record;

	private VotingException(VotingRecord record) {
		this(record, null);
	}

	/**
	 * The exception message is the record's comment, so the message and the stored record always
	 * agree.
	 */
	private VotingException(VotingRecord record, Throwable e) {
		super(record.getComment(), e);
		this.record = record;
	}

	/**
	 * @return record of the failed vote
	 */
	public VotingRecord getRecord() {
		return record;
	}

	/**
	 * Voting exception type for unexpected errors.
	 */
	public static class Error extends VotingException {

		public Error(CommitDescriptor commit, String comment) {
			super(VotingRecord.error(commit, comment));
		}

		public Error(CommitDescriptor commit, String comment, Throwable e) {
			super(VotingRecord.error(commit, comment), e);
		}

		/**
		 * Uses the cause's message as comment; if that message is null, the record's comment and
		 * this exception's message are null as well.
		 */
		public Error(CommitDescriptor commit, Throwable e) {
			super(VotingRecord.error(commit, e.getMessage()), e);
		}

		private static final long serialVersionUID = 1L;

	}

	/** Voting exception type for skipping votes because Melnevo intentionally did not want to vote. */
	public static class Skipped extends VotingException {

		/** Different reasons for skipping voting operations. */
		public enum Reason {
			/** The MR referenced by the commit no longer exists. */
			NO_LONGER_EXISTS,

			/** The MR referenced by the commit is no longer open. */
			NOT_OPEN,

			/** The commit is not relevant according to the repository mappings. */
			COMMIT_NOT_RELEVANT,

			/** The target branch is excluded from voting. */
			TARGET_BRANCH_EXCLUDED_FROM_VOTING,

			/** There are more recent commits on the commit's branch. */
			MORE_RECENT_COMMITS,

			/** The repository log entry for the commit to vote on is missing. */
			REPOSITORY_LOG_ENTRY_MISSING,

			/** No merge request exists for the commit to vote on. */
			NO_MERGE_REQUEST_EXISTS,

			/** Voting is disabled due to shadow mode being active. */
			SHADOW_MODE_ENABLED,

			/** Already voted on the current commit. */
			ALREADY_VOTED,

			/** Waiting for relevant build jobs. */
			WAITING_FOR_RELEVANT_BUILD_JOBS,

			/** Integration is disabled. */
			INTEGRATION_DISABLED,

			/** The commit has not yet been analyzed. */
			NOT_YET_ANALYZED,

			/** The commit is from another repository. */
			COMMIT_FROM_OTHER_REPOSITORY,

			/** Voting is waiting for external uploads of additional data. */
			WAITING_FOR_EXTERNAL_UPLOADS,

			/** The commit is on a branch that is not a Gerrit branch. */
			GERRIT_SPECIFIC_NOT_A_GERRIT_BRANCH,

			/** The commit is on a Gerrit branch that was merged or abandoned. */
			GERRIT_SPECIFIC_MERGED_OR_ABANDONED,

			/**
			 * The commit was an empty commit which is not considered for voting by default
			 * but also does not contain any comments.
			 */
			GERRIT_SPECIFIC_EMPTY_COMMIT_AND_NO_COMMENTS,

			/** The change does not affect any files included in the analysis. */
			GERRIT_SPECIFIC_CHANGE_DOES_NOT_AFFECT_INCLUDED_FILES,

			/** The merge request was explicitly excluded via a JVM flag set by an administrator. */
			EXCLUDED_VIA_JVM_FLAG;

			/**
			 * Only these reasons leave a record; the rest, such as waiting for build jobs or
			 * already voted, are transient or repeat states that would otherwise overwrite a more
			 * useful record.
			 */
			@VisibleForTesting
			static final EnumSet<Reason> REASONS_TO_REPORT = EnumSet.of(NO_LONGER_EXISTS, NOT_OPEN,
					COMMIT_NOT_RELEVANT, MORE_RECENT_COMMITS, REPOSITORY_LOG_ENTRY_MISSING, NO_MERGE_REQUEST_EXISTS,
					GERRIT_SPECIFIC_CHANGE_DOES_NOT_AFFECT_INCLUDED_FILES, GERRIT_SPECIFIC_NOT_A_GERRIT_BRANCH,
					GERRIT_SPECIFIC_MERGED_OR_ABANDONED, GERRIT_SPECIFIC_EMPTY_COMMIT_AND_NO_COMMENTS,
					SHADOW_MODE_ENABLED);

			/** Whether this reason should be recorded in the {@link VotingRecord}. */
			public boolean shouldBeRecorded() {
				// EnumSet lookup, so a new reason is not recorded until it is added to
				// REASONS_TO_REPORT.
				return REASONS_TO_REPORT.contains(this);
			}
		}

		private final Reason reason;

		/**
		 * Every skip builds a SKIPPED record whatever the reason; whether it gets stored is
		 * decided by the caller via shouldBeRecorded.
		 */
		public Skipped(String comment, Reason reason, @Nullable CommitDescriptor commit) {
			super(VotingRecord.skipped(commit, comment));
			this.reason = reason;
		}

		/**
		 * Differs from the other exception classes; changing it breaks deserialization of already
		 * serialized instances.
		 */
		private static final long serialVersionUID = 2L;

		public Reason getReason() {
			return reason;
		}

		/**
		 * The commit may be null, in which case the record carries no commit.
		 */
		public static Skipped noLongerExists(@NonNull MergeRequestIdentifier mergeRequestIdentifier,
											 @Nullable CommitDescriptor commit) {
			return new Skipped("Merge request '" + mergeRequestIdentifier + "' no longer exists.", Reason.NO_LONGER_EXISTS, commit);
		}

		public static Skipped notOpen(@NonNull MergeRequestIdentifier mergeRequestIdentifier,
									  @Nullable CommitDescriptor commit) {
			return new Skipped("Merge request " + mergeRequestIdentifier + " is no longer open.", Reason.NOT_OPEN, commit);
		}

		public static Skipped irrelevantCommit(@NonNull CommitDescriptor commit) {
			return new Skipped("Commit '" + commit + "' is not relevant or on an ignored branch.",
					Reason.COMMIT_NOT_RELEVANT, commit);
		}


		/**
		 * Declared to return VotingException although it always creates a Skipped, so callers
		 * needing the reason must cast.
		 */
		public static VotingException targetBranchIsExcludedFromVoting(
				@NonNull MergeRequestIdentifier mergeRequestIdentifier,
				@Nullable CommitDescriptor commit) {
			return new Skipped(
					"Target branch for merge request "
							+ mergeRequestIdentifier
							+ " is vote excluded.",
					Reason.TARGET_BRANCH_EXCLUDED_FROM_VOTING, commit
			);
		}

		public static Skipped moreRecentCommitsOnBranch(@NonNull CommitDescriptor commit) {
			return new Skipped("There are more recent commits on branch '" + commit.getBranchName() + "'.",
					Reason.MORE_RECENT_COMMITS, commit);
		}

		public static Skipped repositoryLogEntryMissing(@NonNull CommitDescriptor commit) {
			return new Skipped("Repository log entry for commit '" + commit
					+ "' was not found, i.e., the commit was not analyzed and no analysis for this commit is currently queued or in progress.",
					Reason.REPOSITORY_LOG_ENTRY_MISSING, commit);
		}

		/**
		 * With a null commit the message contains the text "null".
		 */
		public static Skipped noMergeRequestExists(@Nullable CommitDescriptor commit) {
			return new Skipped(
					"Commit '" + commit + "' is not the head commit of any existing merge request known to Melnevo.",
					Reason.NO_MERGE_REQUEST_EXISTS, commit);
		}

		/** @see VotingRecord.EVotingState#VOTING_DISABLED */
		public static Skipped shadowModeEnabled(@Nullable CommitDescriptor commit) {
			return new Skipped("Skipping voting for commit '" + commit + "' as shadow mode is active.",
					Reason.SHADOW_MODE_ENABLED,
					commit);
		}

		/** @see VotingRecord.EVotingState#SKIPPED */
		public static Skipped alreadyVoted(@NonNull CommitDescriptor commit) {
			return new Skipped(
					"Skipping voting for commit '" + commit + "' as we already voted and a re-vote was not required.",
					Reason.ALREADY_VOTED, commit);
		}

		public static Skipped waitingForRelevantBuildJobs(@NonNull CommitDescriptor commit) {
			return new Skipped("Skipping voting for commit '" + commit
					+ "' as we are still waiting for relevant build jobs.",
					Reason.WAITING_FOR_RELEVANT_BUILD_JOBS,
					commit
			);
		}

		/**
		 * The connector is serialized to JSON into the comment, so the stored record holds its
		 * full configuration.
		 */
		public static Skipped integrationDisabled(@Nullable CommitDescriptor commit,
												  ConnectorConfiguration connector) {
			return new Skipped("Skipping voting for commit " + commit
					+ " as no integration (findings, test gap, or commit alerts) is enabled!\nConnector details: "
					+ JsonUtils.serializeToJSON(connector), Reason.INTEGRATION_DISABLED, commit);
		}

		public static Skipped notYetAnalyzed(@NonNull CommitDescriptor commit) {
			return new Skipped(
					"Skipping voting for commit " + commit + " as we are not in a voting relevant analysis state.",
					Reason.NOT_YET_ANALYZED, commit);
		}

		public static Skipped commitIsFromOtherRepository(@NonNull CommitDescriptor commit,
														  ConnectorConfiguration connector) {
			return new Skipped(
					"Skipping voting for commit '" + commit + "' as the code commit is from a different repository than '"
							+ connector.getIdentifier() + "'.",
					Reason.COMMIT_FROM_OTHER_REPOSITORY,
					commit
			);
		}

		public static Skipped waitingForExternalUploads(@NonNull CommitDescriptor commit) {
			return new Skipped("Skipping voting for commit '" + commit + "' as external uploads are still missing.",
					Reason.WAITING_FOR_EXTERNAL_UPLOADS,
					commit
			);
		}

		/** Creates reason to skip voting when the merge request with the given ID was excluded via JVM flag. */
		public static Skipped excludedViaJvmFlag(long pullRequestId, @NonNull CommitDescriptor commit) {
			return new Skipped("Skipping voting for pull request '" + pullRequestId + "' as this pull request "
					+ "was excluded by an administrator via the Melnevo configuration.",
					Reason.EXCLUDED_VIA_JVM_FLAG, commit
			);
		}

	}

}
