/*
 * Holds what a Gerrit vote is cast from: the merge request, the log entry voted on and a change
 * number taken from the request's identifier. One nested subclass carries a review input that is
 * already built, and the other carries the changed files, filtered findings, merge base, last
 * commit and optional test-gap, spec-item and alert data used to decide on votes and comments. The
 * constructors set every field except findingsCommentsLimit, which stays 0 unless it is assigned
 * later.
 */
package com.melnevo.index.repository.git.gerrit;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestTestGapInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.testgap.ETestGapState;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CounterSet;

public class GerritVotingInput {

	public final MergeRequest mergeRequest;

	public final RepositoryLogEntry logEntryToVoteOn;

	public final String changeNumber;

	/** See description in metadata for {@link GerritMergeRequestQualityGateTrigger}. */
	protected int findingsCommentsLimit;

	protected GerritVotingInput(MergeRequest mergeRequest, RepositoryLogEntry logEntryToVoteOn) {
		this.mergeRequest = mergeRequest;
		// The numeric identifier becomes its decimal string, so an id of 1234 gives the change
		// number "1234".
		this.changeNumber = Long.toString(mergeRequest.identifier.id);
		this.logEntryToVoteOn = logEntryToVoteOn;
	}

	/**
	 * Stores all information for voting based on an already prepared review input.
	 */
	public static class WithReviewInput extends GerritVotingInput {

		public final ReviewInput reviewInput;

		/**
		 * The given review input is stored as is and is not rebuilt from findings.
		 */
		public WithReviewInput(MergeRequest mergeRequest, RepositoryLogEntry logEntryToVoteOn,
							   ReviewInput reviewInput) {
			super(mergeRequest, logEntryToVoteOn);
			this.reviewInput = reviewInput;
		}
	}

	/** Stores all information required for deciding on voting and commenting of a branch. */
	public static class WithDelta extends GerritVotingInput {

		/**
		 * List of changed files.
		 */
		public final Set<String> changedFiles;

		public final GerritAnalysisResultUploader.FilteredFindings filteredFindings;

		public final MergeBaseInfo mergeBase;

		public final CommitDescriptor lastCommit;

		public final RepositoryLogEntryAggregate logEntryForLastCommit;

		/**
		 * The three nullable fields may be null when that kind of data was not supplied.
		 */
		public final @Nullable Integer numberOfAffectedSpecItems;

		public final @Nullable MergeRequestTestGapInfo testGapInfo;

		/**
		 * Information about alerts which should be rendered when vote comments are generated.
		 */
		public final @Nullable CommitAlerts commitAlerts;

		public WithDelta(MergeRequest mergeRequest, Set<String> changedFiles,
						 GerritAnalysisResultUploader.FilteredFindings filteredFindings,
						 RepositoryLogEntry logEntryToVoteOn,
						 MergeBaseInfo mergeBase, CommitDescriptor lastCommit,
						 RepositoryLogEntryAggregate logEntryForLastCommit,
						 @Nullable Integer numberOfAffectedSpecItems, @Nullable MergeRequestTestGapInfo testGapInfo,
						 @Nullable CommitAlerts commitAlerts) {
			super(mergeRequest, logEntryToVoteOn);
			// Copying into an ImmutableSet means later changes to the caller's set do not show
			// here, and a null element makes the copy throw.
			this.changedFiles = ImmutableSet.copyOf(changedFiles);
			this.filteredFindings = filteredFindings;
			this.mergeBase = mergeBase;
			this.lastCommit = lastCommit;
			this.logEntryForLastCommit = logEntryForLastCommit;
			this.numberOfAffectedSpecItems = numberOfAffectedSpecItems;
			this.testGapInfo = testGapInfo;
			this.commitAlerts = commitAlerts;
		}

		/**
		 * Returns null, not an empty counter set, when no test-gap info was given, so callers must
		 * check for null.
		 */
		public @Nullable CounterSet<ETestGapState> getTestGapStates() {
			if (testGapInfo != null) {
				return testGapInfo.testGapStates();
			}
			return null;
		}
	}
}
