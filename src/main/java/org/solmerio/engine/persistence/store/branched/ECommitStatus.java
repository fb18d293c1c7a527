package org.solmerio.engine.persistence.store.branched;

/**
 * Write state of a commit in a branched store.
 */
public enum ECommitStatus {

	/** The commit can still be written. */
	WRITEABLE,

	/** The commit is sealed because a later commit builds on it; its data can no longer be written. */
	SEALED
}
