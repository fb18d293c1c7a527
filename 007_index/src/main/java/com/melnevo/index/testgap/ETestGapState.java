package com.melnevo.index.testgap;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The reason why a method is to be classified as tested/untested
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ETestGapState {

	/** A method was executed within the configured commit range (since baseline or date) */
	EXECUTED("Executed", "Was executed at least once within the time range"),

	/** A method was NOT executed within the configured commit range (since baseline or date) */
	NOT_EXECUTED("Not executed", "Not executed within the time range"),

	/**
	 * A method has been altered and there is a test coverage for method at the latest revision with the newest timestamp
	 * of where the change occured
	 */
	TESTED_CHURN("Tested", "Was tested after the latest modification"),

	/**
	 * A method has been changed and there is no coverage for the method at the latest revision with the newest timestamp
	 * of where the change occured
	 */
	UNTESTED_CHANGE("Untested modification",
			"Method existed at the baseline and was not tested after its latest modification"),

	/**
	 * A method has been added and there is no coverage for the method at the latest revision with the newest timestamp
	 * of where the change occured
	 */
	UNTESTED_ADDITION("Untested addition",
			"Method was added after the baseline and was not tested after its latest modification"),

	/** Unchanged and not executed within the configured commit range */
	UNCHANGED("Unchanged", "Was not changed since the baseline"),

	/** Not Applicable */
	NA("", "");

	/**
	 * The constructor takes the short description first, the reverse of the field order.
	 */
	private final String longDescription;
	private final String shortDescription;

	ETestGapState(String shortDescription, String longDescription) {
		this.longDescription = longDescription;
		this.shortDescription = shortDescription;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	/**
	 * Tuples define state group order; each individual state is equally weighted inside a group for all possible order
	 * combinations of the respective tuple
	 */
	public static final ETestGapState[][] TESTGAP_SORT_ORDER = {
			{ UNTESTED_ADDITION, UNTESTED_CHANGE },
			{ TESTED_CHURN },
	};
}
