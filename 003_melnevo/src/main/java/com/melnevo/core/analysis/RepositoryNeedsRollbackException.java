package com.melnevo.core.analysis;

import com.melnevo.core.repository.RepositoryException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Indicates to the engine that it needs to roll back the repository to the given revision before continuing
 * processing.
 */
@NullMarked
public class RepositoryNeedsRollbackException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	/** Maps each key to the commit timestamp to roll back to. */
	private final Map<String, Long> rollbackTo;

	private final UUID rollbackId;

	public RepositoryNeedsRollbackException(String message, Map<String, Long> rollbackTo) {
		this(message, rollbackTo, null);
	}

	private static String appendRollbackToInfoToMessage(String message, Map<String, Long> rollbackTo) {
		// The map's toString is appended so logs show every rollback target, e.g.
		// "{main=1700000000000}".
		return message + "\nRollback requested to: " + rollbackTo;
	}

	public RepositoryNeedsRollbackException(
			String message, Map<String, Long> rollbackTo, @Nullable UUID rollbackId
	) {
		// The message is checked for null before rollbackTo, which is only checked after being
		// appended to the message text.
		super(appendRollbackToInfoToMessage(Objects.requireNonNull(message, "message"), rollbackTo));
		this.rollbackTo = Objects.requireNonNull(rollbackTo, "rollbackTo");
		// Without a given ID a random one is created, so each exception has an ID; pass an
		// explicit ID to mark several exceptions as the same rollback.
		this.rollbackId = Objects.requireNonNullElseGet(rollbackId, UUID::randomUUID);
	}

	/**
	 * Returns values from {@link #rollbackTo} as list of {@link CommitDescriptor} instances, i.e. commits to schedule
	 * on.
	 */
	public List<CommitDescriptor> getRollbackToAsSchedulingHints() {
		// Produces one commit descriptor per map entry, pairing the key with its timestamp; an
		// empty map gives an empty list.
		return CollectionUtils.map(
				rollbackTo.entrySet(),
				entry -> new CommitDescriptor(entry.getKey(), entry.getValue())
		);
	}

	/** Returns unique ID of this rollback. */
	public UUID getRollbackId() {
		return this.rollbackId;
	}
}
