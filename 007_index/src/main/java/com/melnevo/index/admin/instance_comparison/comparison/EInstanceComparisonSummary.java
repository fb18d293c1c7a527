package com.melnevo.index.admin.instance_comparison.comparison;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public enum EInstanceComparisonSummary {
	NO_DIFFERENCES,
	ONLY_IMPROVEMENTS,
	WITHIN_ACCEPTED_DEVIATION,
	HAS_DIFFERENCES;

	/**
	 * Returns the more severe of the two; on equal values the second argument is returned.
	 */
	public static EInstanceComparisonSummary max(EInstanceComparisonSummary o1, EInstanceComparisonSummary o2) {
		// The enum constants are ordered from smallest to biggest severity in this file
		// so we can rely on ordering to figure out the largest severity.
		return o1.compareTo(o2) > 0 ? o1 : o2;
	}
}
