package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A type of assessment. Determines which {@link ETestGapState}s the
 * assessment can result in.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ETgaAssessmentType {

	/**
	 * Calculates a list of untested methods.
	 */
	TEST_GAP(ETestGapState.TESTED_CHURN, ETestGapState.UNTESTED_CHANGE, ETestGapState.UNTESTED_ADDITION,
			ETestGapState.UNCHANGED),
	/** Calculates a list of methods that haven't been executed. */
	EXECUTION_ONLY(ETestGapState.EXECUTED, ETestGapState.NOT_EXECUTED),
	/**
	 * Calculates a list of methods which just churned.
	 */
	CHURN(ETestGapState.UNTESTED_CHANGE, ETestGapState.UNTESTED_ADDITION, ETestGapState.UNCHANGED);

	/** Returns the {@link #testGapStates}. */
	public List<ETestGapState> getTestGapStates() {
		// Unmodifiable, so callers cannot alter the shared per-constant list.
		return testGapStates;
	}

	/** The test gap states of this assessment type. */
	private final List<ETestGapState> testGapStates;

	/** The constructor. */
	private ETgaAssessmentType(ETestGapState... testGapStates) {
		// Order of the constructor arguments is kept, so each constant lists its states in
		// declaration order.
		this.testGapStates = CollectionUtils.asUnmodifiable(Arrays.asList(testGapStates));
	}
}
