package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.merge_request.voting.VotingException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Gerrit-specific special cases in which we skip voting on a commit.
 */
class GerritVotingSkippedException extends VotingException.Skipped {

	/**
	 * Bumping this breaks deserialization of instances serialized with the old value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Private so every instance comes from one of the factory methods below, each pairing a fixed
	 * message with its matching reason.
	 */
	private GerritVotingSkippedException(String comment, Reason reason,
			@NonNull CommitDescriptor commit) {
		super(comment, reason, commit);
	}

	/** Thrown if we try to vote on a branch that is not a Gerrit branch. */
	public static GerritVotingSkippedException notAGerritBranch(
			CommitDescriptor commit) {
		// The factories return rather than throw, so callers write "throw
		// notAGerritBranch(commit)".
		return new GerritVotingSkippedException("Not a Gerrit branch.",
				Reason.GERRIT_SPECIFIC_NOT_A_GERRIT_BRANCH, commit);
	}

	/**
	 * Thrown if we try to vote on an existing commit that was merged or
	 * abandoned.
	 */
	public static GerritVotingSkippedException mergedOrAbandoned(
			CommitDescriptor commit) {
		return new GerritVotingSkippedException(
				"Commit is already merged or abandoned.",
				Reason.GERRIT_SPECIFIC_MERGED_OR_ABANDONED, commit);
	}

	/**
	 * Thrown if the commit is empty and there are no comments to add.
	 */
	public static GerritVotingSkippedException emptyCommitAndNoComments(
			CommitDescriptor commit) {
		// Skipping applies only when both conditions hold; an empty commit with comments still
		// gets reviewed.
		return new GerritVotingSkippedException(
				"Commit is empty and we don't have any comments to add. Commenting will be skipped.",
				Reason.GERRIT_SPECIFIC_EMPTY_COMMIT_AND_NO_COMMENTS, commit);
	}

	/** Thrown if the change does not affect the included files. */
	public static GerritVotingSkippedException changeDoesNotAffectIncludedFiles(
			CommitDescriptor commit) {
		return new GerritVotingSkippedException(
				"Gerrit change does not affect included files",
				Reason.GERRIT_SPECIFIC_CHANGE_DOES_NOT_AFFECT_INCLUDED_FILES, commit);
	}

}
