package com.melnevo.core.analysis;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An exception that indicates that the repository is inconsistent and tries to
 * provide context/hints what revision to roll back to.
 *
 */
public class RepositoryNeedsRollbackException extends RepositoryException {

	/**
	 * ID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Additional information on an appropriate rollback point (branch name ->
	 * timestamp).
	 */
	private final Map<String, Long> rollbackTo;

	/** Unique ID identifying this rollback. */
	private final UUID rollbackId;

	/** Constructor creates a new unique rollback ID. */
	public RepositoryNeedsRollbackException(String message, Map<String, Long> rollbackTo) {
		// Every exception built without an explicit ID gets a fresh random one, so two throws for
		// the same inconsistency have different IDs.
		this(message, rollbackTo, UUID.randomUUID());
	}

	/** Constructor creates a new unique rollback ID. */
	public RepositoryNeedsRollbackException(String message, Throwable cause, Map<String, Long> rollbackTo) {
		this(message, cause, rollbackTo, UUID.randomUUID());
	}

	/** Constructor with explicit rollback ID. */
	public RepositoryNeedsRollbackException(String message,
			Map<String, Long> rollbackTo,
			UUID rollbackId) {
		super(message);
		this.rollbackTo = rollbackTo;
		this.rollbackId = rollbackId;
	}

	/** Constructor with explicit rollback ID. */
	public RepositoryNeedsRollbackException(String message, Throwable cause,
			Map<String, Long> rollbackTo, UUID rollbackId) {
		// This variant keeps the cause in the exception chain. The map is stored without copying,
		// so later changes by the caller show up here.
		super(message, cause);
		this.rollbackTo = rollbackTo;
		this.rollbackId = rollbackId;
	}

	/**
	 * Returns {@link #rollbackTo} as {@link CommitDescriptor}s. The performer of the
	 * rollback may chose to use them as hints.
	 */
	public List<CommitDescriptor> getRollbackToAsSchedulingHints() {
		// This produces one hint per branch entry in map iteration order; an empty map gives no
		// hints.
		return CollectionUtils.map(rollbackTo.entrySet(),
				entry -> new CommitDescriptor(entry.getKey(),
						entry.getValue()));
	}

	/** Returns {@link #rollbackId}. */
	public UUID getRollbackId() {
		return rollbackId;
	}
}
