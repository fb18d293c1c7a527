package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Assesses test gap data.
 * 
 * @see ETgaAssessment for a description of the assessment scheme.
 * @see ETestGapState for a description of the corresponding state for each
 *      assessment scheme.
 */
public class TgaAssessor {
	private final long baselineTimestamp;
	private final ETgaAssessmentType assessmentType;

	/** The constructor. */
	public TgaAssessor(long baselineTimestamp, ETgaAssessmentType assessmentType) {
		this.baselineTimestamp = baselineTimestamp;
		this.assessmentType = assessmentType;
	}

	/** Assesses the given tga data. */
	public AssessedTgaData assess(UnassessedTestGapData unassessedData) {
		List<AssessedMethodData> assessedMethods = CollectionUtils.map(unassessedData.getMethods(),
				this::assessMethod);
		return new AssessedTgaData(assessedMethods);
	}

	/**
	 * Calculates the assessment first and derives the state for the configured
	 * assessment type from it.
	 */
	private AssessedMethodData assessMethod(UnassessedMethodData unassessedData) {
		ETgaAssessment assessment = calculateAssessment(unassessedData);
		ETestGapState state = assessment.getStateForAssessmentType(assessmentType);

		return new AssessedMethodData(unassessedData.getLocation(), assessment, state,
				unassessedData.getMethodName(), unassessedData.getLastChangeTimestamp(),
				unassessedData.getLastChangedInIssueId(), unassessedData.getLastTestTimestamp(),
				unassessedData.getLineBasedRegion());
	}

	/** Creates appropriate {@link ETgaAssessment} values for the given input */
	private ETgaAssessment calculateAssessment(UnassessedMethodData unassessedData) {
		// Order matters: the unchanged check runs before isNew, so a method created and last
		// changed before the baseline is never treated as an addition.
		if (isUnchanged(unassessedData)) {
			// Strictly before the baseline counts as not executed; a test exactly at the baseline
			// counts as executed, and cross annotation overrides missing tests.
			if (unassessedData.getLastTestTimestamp() < baselineTimestamp
					&& !unassessedData.isExecutedByCrossAnnotation()) {
				return ETgaAssessment.UNCHANGED_NOT_EXECUTED;
			}
			return ETgaAssessment.UNCHANGED_EXECUTED;
		}
		// Reached only when the last change is after the baseline; the creation time then decides
		// between addition and modification.
		if (isNew(unassessedData)) {
			// Tested-after-change wins over the timeframe check, so a cross-annotated method is
			// always tested even with no test timestamp.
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

	/**
	 * Returns true if the method was executed at least once after
	 * {@code baselineTimestamp}
	 */
	private boolean wasEverExecutedInTimeframe(UnassessedMethodData unassessedData) {
		// Strictly after the baseline; a test exactly at the baseline does not count here, unlike
		// the unchanged branch.
		return unassessedData.getLastTestTimestamp() > baselineTimestamp;
	}

	/**
	 * Whether the method was executed at least once after the last change or was
	 * marked as executed via cross annotation.
	 */
	private static boolean isTestedAfterLastChange(UnassessedMethodData unassessedData) {
		// A test with the same timestamp as the last change counts as tested after it.
		return unassessedData.getLastTestTimestamp() >= unassessedData.getLastChangeTimestamp()
				|| unassessedData.isExecutedByCrossAnnotation();
	}

	/** Whether the method was first created after the baselineTimestamp. */
	private boolean isNew(UnassessedMethodData unassessedData) {
		return unassessedData.getCreationTimestamp() > baselineTimestamp;
	}

	/** Whether the method was last changed at or before the baselineTimestamp. */
	private boolean isUnchanged(UnassessedMethodData unassessedData) {
		return unassessedData.getLastChangeTimestamp() <= baselineTimestamp;
	}
}
