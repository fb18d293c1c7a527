package com.melnevo.index.merge_request;

/**
 * The state of a merge request as reported by the repository host.
 */
public enum EMergeRequestStatus {

	/** The merge request is open, i.e. neither merged nor closed. */
	OPEN,

	/** The merge request was merged into its target branch. */
	MERGED,

	/** Any other state, e.g. declined, closed without merging or abandoned. */
	OTHER
}
