package com.melnevo.core.runtime.impl.analysis;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The result of executing a trigger
 */
@ExportToTypeScript
@IndexValueClass
public enum ETriggerExecutionResult {
	/**
	 * The trigger run successfully.
	 */
	RUN_SUCCESSFULLY,

	/**
	 * The trigger requested to be rescheduled.
	 */
	RESCHEDULE_REQUESTED,

	/**
	 * The trigger requested a rollback.
	 */
	ROLLBACK_REQUESTED,

	/**
	 * The trigger failed badly.
	 */
	FAILED_BADLY
}
