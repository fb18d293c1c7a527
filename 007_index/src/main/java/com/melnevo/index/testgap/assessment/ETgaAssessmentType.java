package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Determines the method assessment rules used in the assessment step.
 *
 * <p>
 * An {@linkplain ETgaAssessmentType#EXECUTION_ONLY execution only assessment}
 * will assess changed methods w.r.t. execution status (execution vs. no
 * execution), while ignoring the implied churn changes. A {@linkplain
 * ETgaAssessmentType#TEST_GAP test gap based assessment} will assess changed and
 * added methods w.r.t. execution status (execution vs. no execution) changes in
 * the implied churn status of the method. In both scenarios, unchanged
 * will not influence the determined coverage.
 *
 *
 * The execution only assessment does not consider changes.
 */
@ExportToTypeScript
public enum ETgaAssessmentType {

	/** Considers changes and their execution. */
	TEST_GAP(ETestGapState.TESTED_CHURN, ETestGapState.UNTESTED_CHANGE, ETestGapState.UNTESTED_ADDITION,
			ETestGapState.UNCHANGED),

	/** Ignores changes, focuses only on execution/no execution. */
	EXECUTION_ONLY(ETestGapState.EXECUTED, ETestGapState.NOT_EXECUTED),

	/** Focuses on untested additions and untested changes */
	CHURN(ETestGapState.UNTESTED_CHANGE, ETestGapState.UNTESTED_ADDITION, ETestGapState.UNCHANGED);

	/**
	 * The list is unmodifiable, so callers cannot change the states shared by the enum constant.
	 */
	private final List<ETestGapState> testGapStates;

	ETgaAssessmentType(ETestGapState ...testGapStates) {
		// Declaration order is kept, so getTestGapStates lists states in the order given in the
		// constants.
		this.testGapStates = CollectionUtils.asUnmodifiable(Arrays.asList(testGapStates));
	}

	/**
	 * Returns the {@link ETestGapState state}s for this assessment type.
	 */
	public List<ETestGapState> getTestGapStates() {
		return testGapStates;
	}

}
