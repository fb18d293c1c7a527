package com.melnevo.core.runtime.api.rollback;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A single rollback request for one or more commits.
 * <p>
 * The immutability of this record guarantees that the fields are not changed
 * after the constructor has been run.
 *
 * @param rollbackCommits the commits this rollback refers to.
 * @param reason          the reason of the rollback, must not be empty
 * @param id              the id of the rollback
 * @param neverPostpone   if set to {@code true}, the rollback is never
 *                        postponed
 */
@NullMarked
public record RollbackRequest(Set<CommitDescriptor> rollbackCommits, String reason, UUID id, boolean neverPostpone) {

	/**
	 * A constant branch name denoting all branches.
	 */
	public static final String ALL_BRANCHES = "###all-branches###";

	/**
	 * The branch name of the commit descriptor with which rollback requests for
	 * multiple commits are scheduled.
	 */
	private static final String ROLLBACK_REQUEST_BRANCH_NAME = "###rollback-to###";

	/**
	 * The commit descriptor with which the rollback request must be scheduled
	 * if it refers to more than one commit.
	 */
	public static final CommitDescriptor ROLLBACK_REQUESTED_COMMIT = new CommitDescriptor(ROLLBACK_REQUEST_BRANCH_NAME,
			1L);

	/**
	 * Creates a new rollback request for the specified commit.
	 *
	 * @param rollbackCommit the commit to roll back to.
	 */
	public RollbackRequest(CommitDescriptor rollbackCommit, String reason) {
		// Set.of rejects a null commit with a NullPointerException before the canonical checks
		// run.
		this(Set.of(rollbackCommit), reason);
	}

	/**
	 * Creates a new rollback request for the specified commits.
	 *
	 * @param rollbackCommits the commits to roll back to.
	 */
	public RollbackRequest(Collection<CommitDescriptor> rollbackCommits, String reason) {
		// A null id here is replaced by a fresh random UUID in the canonical constructor, so two
		// calls yield distinct requests.
		this(rollbackCommits, reason, null, false);
	}

	/**
	 * Creates a new rollback request for the specified commit.
	 *
	 * @param rollbackCommit the commit to roll back to.
	 * @param neverPostpone  if set to {@code true}, the rollback is never postponed
	 */
	public RollbackRequest(CommitDescriptor rollbackCommit, String reason, boolean neverPostpone) {
		this(Set.of(rollbackCommit), reason, neverPostpone);
	}

	/**
	 * Creates a new rollback request for the specified commits.
	 *
	 * @param rollbackCommits the commits to roll back to.
	 * @param neverPostpone   if set to {@code true}, the rollback is never postponed
	 */
	public RollbackRequest(Collection<CommitDescriptor> rollbackCommits, String reason, boolean neverPostpone) {
		this(rollbackCommits, reason, null, neverPostpone);
	}

	/**
	 * Creates a new rollback request for the specified commit.
	 *
	 * @param rollbackCommit the commit to roll back to.
	 * @param id             The id of the rollback to ensure it's identification. If no id is provided a new one is
	 *                       created. Calling this multiple times with the same commit descriptor leads to different
	 *                       rollback requests to be issued unless the same id is given.
	 */
	public RollbackRequest(CommitDescriptor rollbackCommit, String reason, @Nullable UUID id) {
		this(Set.of(rollbackCommit), reason, id);
	}

	/**
	 * Creates a new rollback request for the specified commits.
	 *
	 * @param rollbackCommits the commits to roll back to.
	 * @param id              The id of the rollback to ensure it's identification. If no id is provided a new one is
	 *                        created. Calling this multiple times with the same commit descriptors leads to different
	 *                        rollback requests to be issued unless the same id is given.
	 */
	public RollbackRequest(Collection<CommitDescriptor> rollbackCommits, String reason, @Nullable UUID id) {
		this(rollbackCommits, reason, id, false);
	}

	/**
	 * Creates a new rollback request for the specified commit.
	 *
	 * @param rollbackCommit the commit to roll back to.
	 * @param id             The id of the rollback to ensure it's identification. If no id is provided a new one is
	 *                       created. Calling this multiple times with the same commit descriptor leads to different
	 *                       rollback requests to be issued unless the same id is given.
	 * @param neverPostpone  if set to {@code true}, the rollback is never postponed
	 */
	public RollbackRequest(CommitDescriptor rollbackCommit, String reason, @Nullable UUID id, boolean neverPostpone) {
		this(Set.of(rollbackCommit), reason, id, neverPostpone);
	}

	/**
	 * Creates a new rollback request for the specified commits.
	 *
	 * @param rollbackCommits the commits to roll back to.
	 * @param id              The id of the rollback to ensure it's identification. If no id is provided a new one is
	 *                        created. Calling this multiple times with the same commit descriptors leads to different
	 *                        rollback requests to be issued unless the same id is given.
	 * @param neverPostpone   if set to {@code true}, the rollback is never postponed
	 */
	public RollbackRequest(Collection<CommitDescriptor> rollbackCommits, String reason, @Nullable UUID id,
						   boolean neverPostpone) {
		// Set.copyOf drops duplicates and throws on null elements; an empty collection still
		// reaches the emptiness check below.
		this(Set.copyOf(rollbackCommits), reason, id, neverPostpone);
	}

	/**
	 * The canonical constructor. Creates a new rollback request for the
	 * specified commits.
	 *
	 * @param rollbackCommits the commits to roll back to.
	 * @param id              The id of the rollback to ensure it's identification. If no id is provided a new one is
	 *                        created. Calling this multiple times with the same commit descriptors leads to different
	 *                        rollback requests to be issued unless the same id is given.
	 * @param neverPostpone   if set to {@code true}, the rollback is never postponed
	 */
	public RollbackRequest {
		// An empty set has no scheduling commit, so it is rejected before anything else.
		if (rollbackCommits.isEmpty()) {
			throw new IllegalArgumentException("Cannot request rollback to no commits");
		}
		if (StringUtils.isEmpty(reason)) {
			throw new IllegalArgumentException("reason must not be empty");
		}
		// Copying again keeps the record immutable even when the canonical constructor is called
		// directly with a mutable set.
		rollbackCommits = Set.copyOf(rollbackCommits);
		// A missing id is replaced, so id() is never null after construction.
		id = Objects.requireNonNullElseGet(id, UUID::randomUUID);
	}

	/**
	 * Determines the proper {@link CommitDescriptor} with which the rollback
	 * request is to be scheduled.
	 */
	public CommitDescriptor schedulingCommit() {
		// A single commit is scheduled on its own branch and timestamp; any larger set falls back
		// to the shared marker commit.
		if (rollbackCommits.size() == 1) {
			return rollbackCommits.iterator().next();
		} else {
			return ROLLBACK_REQUESTED_COMMIT;
		}
	}
}
