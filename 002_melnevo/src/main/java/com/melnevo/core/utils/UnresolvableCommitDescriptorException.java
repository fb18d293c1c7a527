package com.melnevo.core.utils;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/** Exception thrown when an {@link UnresolvedCommitDescriptor} cannot be resolved. */
public final class UnresolvableCommitDescriptorException extends IllegalArgumentException {
	/** Version to support serialization. */
	private static final long serialVersionUID = 1L;

	private final UnresolvedCommitDescriptor unresolvableCommit;

	/**
	 * Creates a new exception for a specific {@link UnresolvedCommitDescriptor} with a message explaining its resolve
	 * failure.
	 */
	public UnresolvableCommitDescriptorException(UnresolvedCommitDescriptor unresolvableCommit, String message) {
		// The descriptor's string form is embedded in the message, so the message stays meaningful
		// even if the field is not read.
		super("Failed to resolve '%s': %s".formatted(unresolvableCommit, message));
		this.unresolvableCommit = unresolvableCommit;
	}

	/** Returns the {@link UnresolvedCommitDescriptor} that could not be resolved. */
	public UnresolvedCommitDescriptor getUnresolvableCommit() {
		return unresolvableCommit;
	}
}
