package com.melnevo.core.runtime.api.rollback;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * The request to roll back the given {@link #rollbackCommits()}.
 *
 * @param rollbackCommits
 * 		the commits to roll back to
 * @param reason
 * 		the description of the reason why the rollback should be performed. This is displayed to the user.
 * @param id
 * 		a unique ID of the rollback. May be used for tracking. If not present, a randomly generated unique ID is
 * 		created.
 * @param neverPostpone
 * 		whether the rollback should never postpone
 */
public record RollbackRequest(
		@JsonProperty Set<CommitDescriptor> rollbackCommits,
		@JsonProperty String reason,
		@JsonProperty UUID id,
		@JsonProperty boolean neverPostpone) {

	/** Name of the special branch that users see. This hides the internals of the rollback mechanisms. */
	public static final String ALL_BRANCHES = "###all-branches###";

	private static final String ROLLBACK_REQUEST_BRANCH_NAME = "###rollback-to###";

	/**
	 * Synthetic commit used for scheduling rollback jobs that do not refer to exactly one commit.
	 */
	public static final CommitDescriptor ROLLBACK_REQUESTED_COMMIT =
			new CommitDescriptor(ROLLBACK_REQUEST_BRANCH_NAME, 1L);

	/**
	 * Delegates to the validating constructor so builder output obeys the same rules.
	 */
	private RollbackRequest(Builder builder) {
		this(builder.rollbackCommits, builder.reason, builder.id, builder.neverPostpone);
	}

	/**
	 * Creates a new {@link RollbackRequest}.
	 *
	 * @param rollbackCommits
	 * 		the commits to roll back to
	 * @param reason
	 * 		the description of the reason why the rollback should be performed. This is displayed to the user.
	 * @param id
	 * 		a unique ID of the rollback. May be used for tracking. If not present, a randomly generated unique ID is
	 * 		created.
	 * @param neverPostpone
	 * 		whether the rollback should never postpone
	 * @throws IllegalArgumentException
	 * 		if the given reason is empty or no commit is given
	 */
	public RollbackRequest(Set<CommitDescriptor> rollbackCommits, String reason, @Nullable UUID id,
			boolean neverPostpone) {
		// Both checks also apply to requests built by the builder, since its constructor delegates
		// here; a builder with no commits or no reason fails in build().
		if (rollbackCommits.isEmpty()) {
			throw new IllegalArgumentException("Cannot request rollback to no commits");
		}
		if (StringUtils.isEmpty(reason)) {
			throw new IllegalArgumentException("reason must not be empty");
		}

		// Copies into an immutable set, so later changes to the caller's or builder's set do not
		// affect this request; Set.copyOf also rejects null elements.
		this.rollbackCommits = Set.copyOf(rollbackCommits);
		this.reason = reason;
		// A missing ID is replaced by a fresh random UUID, so every request ends up with a
		// non-null ID.
		this.id = Objects.requireNonNullElseGet(id, UUID::randomUUID);
		this.neverPostpone = neverPostpone;
	}

	/**
	 * Computes a synthetic commit descriptor to be used when scheduling a job for the rollback. Can be used to
	 * identify the rollback in the log and job tables.
	 */
	public CommitDescriptor schedulingCommit() {
		// With exactly one commit that commit itself identifies the job; with several, all
		// requests share the same synthetic commit and cannot be told apart by it.
		if (rollbackCommits.size() == 1) {
			return rollbackCommits.iterator().next();
		}
		return ROLLBACK_REQUESTED_COMMIT;
	}

	/** Creates a new builder. */
	public static Builder builder() {
		return new Builder();
	}

	/** The different situations how the user can request the rollback to exclude or include the specified commits. */
	public enum ERollbackInclusiveness {
		/**
		 * The user requests the rollback to include the given commits. Correspondingly, the commits have a little bit
		 * subtracted from their timestamp, to enforce that an incremental analysis starting <em>at</em> this commit is
		 * performed.
		 */
		INCLUSIVE,

		/**
		 * The user requests the rollback to exclude the given commits. Correspondingly, the commits are used unchanged
		 * to start an incremental analysis <em>after</em> the given commit.
		 */
		EXCLUSIVE
	}

	/** Builder class for {@link RollbackRequest}. */
	public static final class Builder {
		private final Set<CommitDescriptor> rollbackCommits;
		private String reason;
		private @Nullable UUID id;
		private boolean neverPostpone;

		private Builder() {
			rollbackCommits = new HashSet<>();
			// The reason starts empty, so build() fails unless withReason is called with a
			// non-empty value.
			reason = "";
		}

		/**
		 * Adds a single commit with the given inclusiveness to the rollback request.
		 *
		 * @param commit
		 * 		the commit to add
		 * @param inclusiveness
		 * 		whether the user includes or excludes the commit
		 * @implNote Transforms the commit to an specialized {@link CommitDescriptor} in order to match the inclusiveness
		 */
		public Builder withRollbackCommit(CommitDescriptor commit, ERollbackInclusiveness inclusiveness) {
			java.util.Objects.requireNonNull(commit, "commit");
			java.util.Objects.requireNonNull(inclusiveness, "inclusiveness");

			var rollbackResolvedCommit = switch (inclusiveness) {
				// Inclusive rollbacks shift the commit slightly earlier so the incremental
				// analysis starts at the commit rather than after it.
				case INCLUSIVE -> commit.cloneWithDecrementedTimestamp();
				case EXCLUSIVE -> commit;
			};

			// Adding the same resolved commit twice has no effect, since commits are collected in
			// a set.
			rollbackCommits.add(rollbackResolvedCommit);
			return this;
		}

		/**
		 * Adds a collection of commits to the rollback request.
		 * <p>
		 * The inclusiveness affects all commits in the collection.
		 * </p>
		 *
		 * @param commits
		 * 		the commits to add
		 * @param inclusivity
		 * 		whether the user includes or excludes the given commits
		 */
		public Builder withRollbackCommits(Collection<CommitDescriptor> commits, ERollbackInclusiveness inclusivity) {
			for (CommitDescriptor commit : commits) {
				// Each commit goes through the single-commit path, so the same null checks and
				// timestamp handling apply.
				withRollbackCommit(commit, inclusivity);
			}
			return this;
		}

		/** Sets the reason for the rollback. */
		public Builder withReason(String reason) {
			this.reason = Objects.requireNonNull(reason, "reason");
			return this;
		}

		/** Sets the ID for the rollback request. */
		public Builder withId(UUID id) {
			this.id = Objects.requireNonNull(id, "id");
			return this;
		}

		/** Requests that the rollback should never be postponed. */
		public Builder neverPostpone() {
			neverPostpone = true;
			return this;
		}

		/** Builds the {@link RollbackRequest}. */
		public RollbackRequest build() {
			return new RollbackRequest(this);
		}
	}
}
