package com.melnevo.service.portfolio;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Where an {@link AvailableMetricGroup}'s metric names originate from.
 */
@ExportToTypeScript
public enum EAvailableMetricOrigin {
	/** The group contains canonical metric IDs. */
	CANONICAL,

	/**
	 * The group contains custom display names registered under a specific metric
	 * threshold configuration.
	 */
	THRESHOLD_PROFILE_ALIAS
}
