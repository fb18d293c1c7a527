package com.melnevo.index.metrics.assessment;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** possible directions of a measurement */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ETrend {
	/** upwards */
	UP,

	/** downwards */
	DOWN,

	/** stable */
	STABLE,

	/**
	 * not available
	 * 
	 */
	NA;

	/** Obtains trend from the result of comparing new and old value. */
	public static ETrend fromValueComparison(int comparisonResult) {
		// Only the sign of the comparison result matters, so compareTo-style results of any
		// magnitude work; NA is never returned from here.
		if (comparisonResult == 0) {
			return STABLE;
		}
		if (comparisonResult > 0) {
			return UP;
		}
		return DOWN;
	}
}
