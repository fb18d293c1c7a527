package com.melnevo.core.analysis;

/**
 * Determines the type of index access.
 */
public enum EIndexAccessMode {
	/**
	 * Read only access.
	 */
	READ_ONLY,
	/**
	 * Read and write access.
	 */
	READ_WRITE,
	/**
	 * Enables access to index data from the previous revision.
	 */
	PREVIOUS_REVISION_READ_ONLY,
	/**
	 * Enables access to index data from all parent revisions.
	 */
	ALL_PARENT_REVISIONS_READ_ONLY

}
