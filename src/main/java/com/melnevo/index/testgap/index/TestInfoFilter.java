package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;

/**
 * Decides for which methods a test gap query loads test information (the last test timestamps). Loading test
 * information is costly, so it is left out for methods whose assessment does not depend on it.
 */
public interface TestInfoFilter {

	/** Returns whether the assessment of the method depends on when it was tested. */
	boolean assessmentRequiresTestInfo(AssociatedMethodInfo methodInfo);

	/**
	 * Returns the filter for the given assessment type and baseline. An execution-only assessment rates every method by
	 * whether it was executed, so it needs the test information of all methods. The other assessments rate methods
	 * unchanged since the baseline (last change at or before it) as unchanged whether tested or not, so only methods
	 * changed after the baseline need test information.
	 */
	static TestInfoFilter getTestInfoFilter(ETgaAssessmentType assessmentType, long baseline) {
		if (assessmentType == ETgaAssessmentType.EXECUTION_ONLY) {
			return methodInfo -> true;
		}
		return methodInfo -> methodInfo.getLastChangedTimestamp() > baseline;
	}
}
