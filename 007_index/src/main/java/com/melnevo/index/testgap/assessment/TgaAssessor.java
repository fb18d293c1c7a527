/*
 * Sorts each method of the given data into one of nine assessments by comparing its creation, last
 * change and last test timestamps with a fixed baseline. The assessor then turns each assessment
 * into a state for the configured assessment type. assess sends every method through assessMethod,
 * which calls calculateAssessment. That method first checks whether the method is unchanged, then
 * whether it is new, and otherwise treats it as a modification. Both fields are set once, so the
 * same baseline applies to every method in a run.
 */
package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Test Gap Assessment Algorithm.
 */
public class TgaAssessor {

	/**
	 * A last change at or before this baseline means unchanged, and creation after it means new.
	 */
	private final long baselineTimestamp;

	private final ETgaAssessmentType assessmentType;

	public TgaAssessor(long baselineTimestamp, ETgaAssessmentType assessmentType) {
		this.baselineTimestamp = baselineTimestamp;
		this.assessmentType = assessmentType;
	}

	public AssessedTgaData assess(UnassessedTestGapData unassessedData) {
		List<AssessedMethodData> assessedMethods = CollectionUtils.map(unassessedData.getMethods(),
				this::assessMethod);
		return new AssessedTgaData(assessedMethods);
	}

	private AssessedMethodData assessMethod(UnassessedMethodData unassessedData) {
		ETgaAssessment assessment = calculateAssessment(unassessedData);
		// The state depends on both the computed assessment and the assessment type given at
		// construction.
		ETestGapState state = assessment.getStateForAssessmentType(assessmentType);
		return new AssessedMethodData(unassessedData.getLocation(), assessment, state,
				unassessedData.getMethodName(), unassessedData.getLastChangeTimestamp(),
				unassessedData.getLastChangedInIssueId(), unassessedData.getLastTestTimestamp());
	}

	private ETgaAssessment calculateAssessment(UnassessedMethodData unassessedData) {
		// This check runs first, so an unchanged method is never classed as an addition or
		// modification.
		if (isUnchanged(unassessedData)) {
			// A last test exactly at the baseline counts as executed here, because only a strictly
			// smaller timestamp or a missing cross annotation gives not executed.
			if (unassessedData.getLastTestTimestamp() < baselineTimestamp
					&& !unassessedData.isExecutedByCrossAnnotation()) {
				return ETgaAssessment.UNCHANGED_NOT_EXECUTED;
			}
			return ETgaAssessment.UNCHANGED_EXECUTED;
		}

		if (isNew(unassessedData)) {
			// Example with baseline 100, creation 150, last change 180, last test 170 and no cross
			// annotation: 170 < 180 fails here, 170 > 100 passes the next check, so the result is
			// ADDITION_EXECUTED_BEFORE_LAST_CHANGE.
			if (isTestedAfterLastChange(unassessedData)) {
				return ETgaAssessment.ADDITION_TESTED_AFTER_LAST_CHANGE;
			}
			if (wasEverExecutedInTimeframe(unassessedData)) {
				return ETgaAssessment.ADDITION_EXECUTED_BEFORE_LAST_CHANGE;
			}
			return ETgaAssessment.ADDITION_NEVER_EXECUTED;
		}

		if (isTestedAfterLastChange(unassessedData)) {
			return ETgaAssessment.MODIFICATION_TESTED_AFTER_LAST_CHANGE;
		}
		if (wasEverExecutedInTimeframe(unassessedData)) {
			return ETgaAssessment.MODIFICATION_EXECUTED_BEFORE_LAST_CHANGE;
		}
		return ETgaAssessment.MODIFICATION_NEVER_EXECUTED;
	}

	private boolean wasEverExecutedInTimeframe(UnassessedMethodData unassessedData) {
		// Strictly greater, so a last test equal to the baseline does not count.
		return unassessedData.getLastTestTimestamp() > baselineTimestamp;
	}

	private static boolean isTestedAfterLastChange(UnassessedMethodData unassessedData) {
		// A cross annotation counts as tested after the last change, whatever the timestamps say.
		return unassessedData.getLastTestTimestamp() >= unassessedData.getLastChangeTimestamp()
				|| unassessedData.isExecutedByCrossAnnotation();
	}

	private boolean isNew(UnassessedMethodData unassessedData) {
		return unassessedData.getCreationTimestamp() > baselineTimestamp;
	}

	private boolean isUnchanged(UnassessedMethodData unassessedData) {
		return unassessedData.getLastChangeTimestamp() <= baselineTimestamp;
	}
}
