package com.melnevo.index.portfolio.precalc;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Describes the calculation status of an overview. Mostly used in the frontend.
 */
@ExportToTypeScript
@IndexValueClass
public enum ECalculationStatus {
	/**
	 * IDLE is also the value reported when no status was ever stored for an overview.
	 */
	SCHEDULED, CALCULATING, IDLE
}
