package com.melnevo.index.repository.artifact_store.revision_interpretation;

public enum ERevisionType {
	/** A revision that belongs to a Git repository. The trailing portion is a Git commit SHA hash. */
	GIT,
	/** A revision that belongs to a SVN repository. It represents a revision number. */
	SVN,
	/** A revision for which it is not yet clear what kind of repository contains it. This type is experimental. */
	OTHER,
	/** A revision that refers to a specific date. This type is experimental. */
	DATE,
	/** The type of revision is taken from the other connector. This type is experimental. */
	MULTIPLE,
	/** A revision that refers to a specific timestamp in milliseconds. This type is experimental. */
	TIMESTAMP;

	/**
	 * Whether a revision interpretation of this type supports an expensive but more accurate check for commit
	 * reachability.
	 */
	public boolean supportsGarbageMonitoring() {
		// Only GIT and MULTIPLE return true; every other type, including OTHER used by
		// connector-based lookups, does not support this check.
		return this.equals(GIT) || this.equals(MULTIPLE);
	}
}
