/*
 * Lists the figures the test gap table reports. Each figure pairs a display name and description
 * with the kind of value it holds. Summary figures also name the assessment type used to count
 * method states, and the table service builds one value per figure for every row.
 */
package com.melnevo.service.testgap.table;

import com.melnevo.index.testgap.assessment.ETgaAssessmentType;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Defines the test gap figures that are available in the table service
 */
@ExportToTypeScript
public enum ETgaFigure {

	/**
	 * Summary figures each name a different assessment type: TEST_GAP here, EXECUTION_ONLY and
	 * CHURN below.
	 */
	TEST_GAP_STATES("Test Gap", "Overview of all test gap states", ETgaFigureType.TGA_SUMMARY,
			ETgaAssessmentType.TEST_GAP),

	/**
	 * This is a plain count, so it has no assessment type and getAssessmentType returns null for
	 * it.
	 */
	NUMBER_OF_TEST_GAPS("# Test Gaps", "The number of test gaps", ETgaFigureType.NUMERIC, null),

	EXECUTION_STATES("Execution", "The parts of the system executed during the tests", ETgaFigureType.TGA_SUMMARY,
			ETgaAssessmentType.EXECUTION_ONLY),

	TEST_GAP_CHURN("Churn", "The code churn", ETgaFigureType.TGA_SUMMARY, ETgaAssessmentType.CHURN);

	private final String displayName;

	private final String description;
	private final ETgaFigureType type;
	private final @Nullable ETgaAssessmentType assessmentType;

	ETgaFigure(String displayName, String description, ETgaFigureType type,
			@Nullable ETgaAssessmentType assessmentType) {
		this.displayName = displayName;
		this.description = description;
		this.type = type;
		this.assessmentType = assessmentType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public ETgaFigureType getType() {
		return type;
	}

	/**
	 * Returns null for NUMBER_OF_TEST_GAPS, so callers must handle that case.
	 */
	public ETgaAssessmentType getAssessmentType() {
		return assessmentType;
	}
}
