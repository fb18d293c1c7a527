package com.melnevo.index.admin.instance_comparison;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Describes the global status of a computation.
 */
@ExportToTypeScript
@IndexValueClass
public enum EInstanceComparisonStatus {

	/** Computation is not yet finished. */
	IN_PROGRESS,

	/** Computation finished successfully or as expected. */
	SUCCESS,
	/** Computation failed due to an unexpected exception. */
	FAILURE

}
