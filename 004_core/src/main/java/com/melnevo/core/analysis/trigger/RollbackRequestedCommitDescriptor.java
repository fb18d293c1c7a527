package com.melnevo.core.analysis.trigger;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A request for a rollback to certain commits. On this descriptor, {@link #getSchedulingHints()} is used for all
 * commits that the descriptor demands to be rolled back to. Furthermore, this descriptor also contains a rollback
 * reason.
 *
 * All descriptors of this kind use {@link #ROLLBACK_REQUESTED_COMMIT} as their commit.
 */

@IndexValueClass(containedInBackup = true)
public class RollbackRequestedCommitDescriptor extends RichCommitDescriptor {

	/**
	 * Branch name kept out of ordinary naming so the shared placeholder commit can be recognised
	 * as a rollback request.
	 */
	private static final String ROLLBACK_REQUEST_BRANCH_NAME = "###rollback-to###";

	/** See class documentation. */
	public static final CommitDescriptor ROLLBACK_REQUESTED_COMMIT = new CommitDescriptor(
			ROLLBACK_REQUEST_BRANCH_NAME, 1L);

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * The unique identifier of a rollback. Used to differentiate between a rollback in progress and a newly demanded
	 * rollback.
	 */
	private final UUID rollbackId;

	/** A prose description for why the rollback was requested. */
	private final String rollbackReason;

	/** If true, the commit must not be postponed. */
	private boolean neverPostpone = false;

	/** Creates the new rollback requesting commit descriptor. */
	public RollbackRequestedCommitDescriptor(List<CommitDescriptor> rollbackCommits, String rollbackReason) {
		// A fresh random id marks this as a newly demanded rollback, distinct from one already in
		// progress.
		this(rollbackCommits, rollbackReason, UUID.randomUUID());
	}

	/** Creates the new rollback requesting commit descriptor with a specific rollback id. */
	public RollbackRequestedCommitDescriptor(List<CommitDescriptor> rollbackCommits, String rollbackReason,
			UUID rollbackId) {
		// The commits to roll back to travel as scheduling hints; parents and pre-announcements
		// are always empty.
		super(ROLLBACK_REQUESTED_COMMIT, Collections.emptyList(), rollbackCommits, Collections.emptyList());
		this.rollbackReason = rollbackReason;
		this.rollbackId = rollbackId;
	}

	/** Returns the reason for which the rollback was requested. */
	public String getRollbackReason() {
		return rollbackReason;
	}

	/**
	 * Returns whether this commit must not be postponed.
	 */
	public boolean mayNotBePostponed() {
		return neverPostpone;
	}

	/**
	 * Sets whether this commit must not be postponed.
	 */
	public void setMayNotBePostponed(boolean neverPostpone) {
		this.neverPostpone = neverPostpone;
	}

	/**
	 * Returns the unique identifier of the requested rollback.
	 */
	public UUID getRollbackId() {
		return rollbackId;
	}

	/**
	 * Gets the rollback ID of the given commit descriptor if it is a rollback descriptor.
	 * 
	 * @return the UUID if it is a rollback descriptor or Optional.empty()
	 */
	public static Optional<UUID> getRollbackId(CommitDescriptor commitDescriptor) {
		if (commitDescriptor instanceof RollbackRequestedCommitDescriptor) {
			// ofNullable covers a descriptor built with a null id through the three-argument
			// constructor.
			return Optional.ofNullable(((RollbackRequestedCommitDescriptor) commitDescriptor).getRollbackId());
		}
		return Optional.empty();
	}
}
