package com.melnevo.index.merge_request;

import com.melnevo.index.repository.MergeBaseInfo;

/**
 * Thrown when the test gaps of a merge request cannot be computed because the source branch has neither a branch point
 * nor a non-merge ancestor after the merge base.
 */
public class BranchPointNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception for the given merge base information. */
	public BranchPointNotFoundException(MergeBaseInfo mergeBase) {
		super("Could not find the branch point of the source branch after the merge base " + mergeBase.getMergeBase()
				+ ": the source has no branch point and no non-merge ancestor.");
	}
}
