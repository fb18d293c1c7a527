package com.melnevo.index.merge_request;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * Counts of the findings of a merge request per category.
 */
@IndexValueClass
@NullMarked
public record MergeRequestFindingCount(int addedFindings, int findingsInChangedCode, int removedFindings,
									   int toleratedFindings, int falsePositiveFindings,
									   int pendingFindings) implements Serializable {

	/** Returns the empty instance. */
	public static MergeRequestFindingCount empty() {
		// All six counts are zero.
		return new MergeRequestFindingCount(0, 0, 0, 0, 0, 0);
	}

}
