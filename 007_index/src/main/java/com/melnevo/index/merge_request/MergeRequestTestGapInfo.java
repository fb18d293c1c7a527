package com.melnevo.index.merge_request;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.util.List;

import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Counts of test gap states and the untested methods for the changes in one merge request.
 */
public record MergeRequestTestGapInfo(
		/** All the test gap states and their counts for the changes in the merge request. */
		CounterSet<ETestGapState> testGapStates, List<AssessedTgaData.AssessedMethodData> untestedMethods) {
}
