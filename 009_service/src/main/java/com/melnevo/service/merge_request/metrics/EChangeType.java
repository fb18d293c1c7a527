package com.melnevo.service.merge_request.metrics;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
enum EChangeType {
	ADD, EDIT, DELETE, UNCHANGED;
	/**
	 * Determines the change type of a metric based on the state of an artifact.
	 * @param startValue the metric value before the change (null if the metric is new)
	 * @param endValue   the metric value after the change (null if the metric was deleted)
	 * @param diff       the difference between the start and end values of the metric
	 * @return the change type of the metric
	 */
	public static EChangeType determineChangeType(@Nullable Double startValue, @Nullable Double endValue, double diff) {
		// A zero difference counts as unchanged even when start and end are null or differ in sign
		// of zero.
		if (MergeRequestSingleMetricDetailsUtils.isZero(diff)) {
			return UNCHANGED;
		}

		// Null and 0.0 are treated alike, so a metric going from 0 to 5 is reported as an
		// addition, not an edit.
		boolean hadStart = startValue != null && startValue != 0.0;
		boolean hadEnd = endValue != null && endValue != 0.0;

		if (!hadStart && hadEnd) {
			return ADD;
		}

		if (hadStart && !hadEnd) {
			return DELETE;
		}

		return EDIT;
	}
}
