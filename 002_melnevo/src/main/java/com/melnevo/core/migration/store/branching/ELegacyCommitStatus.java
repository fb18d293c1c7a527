package com.melnevo.core.migration.store.branching;

/**
 * Write state of a commit in the legacy branching data.
 */
public enum ELegacyCommitStatus {
	/** Regular commit where data can be written into it. */
	WRITEABLE,

	/** Commit that is sealed. Data can not be written into it. */
	SEALED
}
