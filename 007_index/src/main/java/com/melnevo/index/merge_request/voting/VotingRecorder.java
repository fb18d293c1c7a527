/*
 * Records the outcome of one vote on a commit in the voting record index and reports how long the
 * vote took to a Prometheus histogram. The caller constructs a recorder for a commit and passes
 * the voting logic to record() as a RecordedVotingAction. record() logs the commit, runs the
 * action, and turns a normal result or a VotingException into a VotingRecord. It stores that
 * record only if one was produced. Comment texts combine the revision from the repository log
 * index with a fixed message per state, or the reason given at construction for any other state.
 */
package com.melnevo.index.merge_request.voting;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;

import io.prometheus.metrics.core.datapoints.DistributionDataPoint;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Responsible for storing the VotingState for the given commit in the index.
 */
public class VotingRecorder {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The caller's voting logic; vote() rethrows its storage, service-call and cancellation
	 * exceptions as VotingException.Error, so they reach record() through the same catch path as
	 * other voting failures.
	 */
	@FunctionalInterface
	public interface RecordedVotingAction {

		VotingResult vote()
				throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException;
	}

	/**
	 * A null timeToVoteMs means no duration is set on the record and none is observed in the
	 * histogram.
	 */
	public record VotingResult(EVotingState votingState,
							   @Nullable Long timeToVoteMs,
							   List<MergeRequestBuildJob> relevantBuildJobs) {
	}

	private final VotingRecordIndex votingRecordIndex;

	private final RepositoryLogIndex repositoryLogIndex;

	private final CommitDescriptor commit;

	/**
	 * Used as the comment text only for states that getVotingComment has no fixed message for.
	 */
	private final String reason;

	private final ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex;

	private final PublicProjectId primaryPublicId;

	/**
	 * Creates an instance of the class.
	 */
	public VotingRecorder(PublicProjectId primaryPublicId,
						  VotingRecordIndex votingRecordIndex, RepositoryLogIndex repositoryLogIndex,
						  ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex,
						  CommitDescriptor commit) {
		// Delegates with a default reason, which only shows up for states that have no fixed
		// comment text.
		this(primaryPublicId, votingRecordIndex, repositoryLogIndex, externalResultsPartitionLastUpdateIndex, commit,
				"Voted on commit.");
	}

	/**
	 * Creates an instance of the class.
	 */
	public VotingRecorder(PublicProjectId primaryPublicId,
						  VotingRecordIndex votingRecordIndex,
						  RepositoryLogIndex repositoryLogIndex,
						  ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex,
						  CommitDescriptor commit, String reason) {
		this.primaryPublicId = primaryPublicId;
		this.votingRecordIndex = votingRecordIndex;
		this.repositoryLogIndex = repositoryLogIndex;
		this.commit = commit;
		this.reason = reason;
		this.externalResultsPartitionLastUpdateIndex = externalResultsPartitionLastUpdateIndex;
	}

	/** Stores the {@link VotingRecord} of the recorded vote. */
	public void record(RecordedVotingAction action) throws StorageException {
		// Stays null when the outcome must not be stored or when building the record throws, so
		// the finally block then writes nothing.
		@Nullable VotingRecord record = null;
		try {
			// Runs before the action, so a StorageException here leaves record() without voting or
			// storing anything.
			logCommitAndRevision();

			VotingResult votingResult = vote(action);
			record = handleVotingResult(votingResult.votingState(), votingResult.timeToVoteMs(),
					votingResult.relevantBuildJobs());
		} catch (VotingException e) {
			// Only ERROR outcomes are logged at error level with the stack trace; skipped and
			// other terminal states are logged at info.
			if (e.getRecord().getState() == EVotingState.ERROR) {
				LOGGER.error(LoggingUtils.INTERACTION, "Could not vote on " + commit + ": " + e.getMessage(), e);
			} else {
				LOGGER.info(LoggingUtils.INTERACTION, "Voting for " + commit + " terminated with state '"
						+ e.getRecord().getState() + "' and message '" + e.getMessage() + "'");
			}
			record = getRecordFromVotingException(e);
		} finally {
			// A failure inside the finally block, for example in setVotingRecord, propagates out
			// of record() just like the declared StorageException.
			if (record != null) {
				votingRecordIndex.setVotingRecord(commit, record);
				// Observes the duration only for stored records; SKIPPED and ERROR results that
				// return normally produce no record and are observed inside handleVotingResult
				// instead.
				if (record.getTimeToVoteInSeconds().isPresent()) {
					PrometheusVotingTimeHistogram.INSTANCE.labelValues(primaryPublicId.projectId, record.state.name())
							.observe(record.getTimeToVoteInSeconds().get());
				}
			}
		}
	}

	/**
	 * Returns a {@link VotingRecord} depending on the provided {@link VotingException}. As
	 * a VotingException can be thrown if the analysis should be skipped for multiple reasons, this method returns
	 * {@code null} if the analysis should, in fact, not be recorded in the {@link VotingRecordIndex}. In case the
	 * analysis should be recorded, it returns the {@link VotingRecord} of the given {@link VotingException}.
	 *
	 * @param votingException The exception caught during the voting flow.
	 * @return The {@link VotingRecord} of the {@link VotingException} if it should be recorded, otherwise {@code null}.
	 */
	private static @Nullable VotingRecord getRecordFromVotingException(VotingException votingException) {
		// Only a Skipped exception whose reason says it should not be recorded is dropped; every
		// other VotingException yields its own record.
		if (votingException instanceof VotingException.Skipped skippedVotingException) {
			if (!skippedVotingException.getReason().shouldBeRecorded()) {
				return null;
			}
		}
		return votingException.getRecord();
	}

	/** Creates the {@link VotingRecord} depending on the logic that was performed. */
	private VotingRecord handleVotingResult(EVotingState state, @Nullable Long timeToVoteMs,
											List<MergeRequestBuildJob> relevantBuildJobs)
			throws StorageException {
		// Left null for SKIPPED and ERROR, which tells record() to store nothing.
		VotingRecord record = null;
		switch (state) {
			case VOTED:
			case VOTED_POSITIVE:
			case VOTED_NEGATIVE:
			case COMMENTED:
			case VOTING_DISABLED:
				// A successful record also carries the partitions updated with this commit and the
				// relevant build jobs.
				record = VotingRecord.successful(state, commit, getVotingComment(state),
						externalResultsPartitionLastUpdateIndex.getPartitionsUpdatedWithCommit(commit),
						relevantBuildJobs);
				record.setTimeToVote(timeToVoteMs);
				LOGGER.info(LoggingUtils.INTERACTION, "Voting status for {}: \"{}\"", commit,
						getVotingComment(state));
				break;
			// Builds the same kind of record as the states above, but the log also lists the build
			// jobs still being waited on.
			case VOTED_INCOMPLETE_BUILD:
				record = VotingRecord.successful(state, commit, getVotingComment(state),
						externalResultsPartitionLastUpdateIndex.getPartitionsUpdatedWithCommit(commit),
						relevantBuildJobs);
				record.setTimeToVote(timeToVoteMs);
				LOGGER.info(LoggingUtils.INTERACTION,
						"Voting status for {}: \"{}\". Waiting for relevant build jobs to finish: {}", commit,
						getVotingComment(state), relevantBuildJobs);
				break;
			// Only VotingException is caught in record(), so this AssertionError escapes it and
			// nothing is stored.
			case UNVOTED:
				throw new AssertionError(
						"Voting should never be terminated with an UNVOTED state. This state is reserved as an intermediate state and should be replaced during the voting logic.");
			// TimeUnit truncates toward zero, so for example 2500 ms is observed as 2 seconds.
			case SKIPPED:
			case ERROR:
				if (timeToVoteMs != null) {
					PrometheusVotingTimeHistogram.INSTANCE.labelValues(primaryPublicId.projectId, state.name())
							.observe(TimeUnit.MILLISECONDS.toSeconds(timeToVoteMs));
				}
				break;
			default:
				throw new AssertionError("Found unexpected voting state.");
		}
		return record;
	}

	/**
	 * Returns the voting comment.
	 */
	private String getVotingComment(EVotingState votingState) throws StorageException {
		// The revision lookup happens before the state is examined, so it can throw a
		// StorageException for any state.
		String revision = getRevision();

		String votingComment;
		switch (votingState) {
			case VOTED:
				votingComment = "Vote inconclusive. No new findings, but still other unresolved findings in changed code.";
				break;
			case VOTED_POSITIVE:
				votingComment = "Positive vote performed due to no findings or test gaps being present.";
				break;
			case VOTED_NEGATIVE:
				votingComment = "Negative vote performed due to findings or test gaps being present.";
				break;
			case COMMENTED:
				votingComment = "Added detailed line comments that indicate findings or test gaps to the merge request (voting is disabled or not supported by the corresponding code collaboration platform, but line comments are enabled).";
				break;
			case VOTING_DISABLED:
				votingComment = "No vote because voting is disabled or not supported by the corresponding code collaboration platform.";
				break;
			case VOTED_INCOMPLETE_BUILD:
				votingComment = "The vote is incomplete as Melnevo is still waiting for relevant build jobs to finish.";
				break;
			// Any state without a fixed message falls back to the reason given at construction.
			default:
				votingComment = reason;
				break;
		}

		// Produces text such as "Processed commit <revision>. Positive vote performed due to no
		// findings or test gaps being present."
		return "Processed commit " + revision + ". " + votingComment;
	}

	/**
	 * Returns a short name for the commit (includes the revision if known).
	 */
	private String getRevision() throws StorageException {
		// Falls back to the commit's string form with a note when the repository log has no entry
		// for it.
		RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(commit);
		if (repositoryLogEntry != null) {
			return repositoryLogEntry.getRevision();
		}
		return commit + " (Revision not available)";
	}

	private void logCommitAndRevision() throws StorageException {
		RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(commit);
		if (repositoryLogEntry != null) {
			// The Supplier defers building the message until the logger knows that info is
			// enabled.
			LOGGER.info(LoggingUtils.INTERACTION,
					() -> "Voting on " + commit + " with revision " + repositoryLogEntry.getRevision());
		} else {
			LOGGER.info(LoggingUtils.INTERACTION, () -> "Voting on " + commit + " (Revision not available)");
		}
	}

	private static VotingResult vote(RecordedVotingAction votingAction) throws VotingException {
		try {
			return votingAction.vote();
		} catch (StorageException | ServiceCallException | ExecutionCanceledException e) {
			// The Error exception carries the original exception as its second argument, which
			// keeps the underlying cause.
			throw new VotingException.Error(null, e);
		}
	}
}
