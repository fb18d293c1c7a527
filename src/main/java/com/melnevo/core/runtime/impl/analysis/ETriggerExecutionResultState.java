package com.melnevo.core.runtime.impl.analysis;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The state in which the execution of a trigger ended. A rollback is not a state of its own: it is
 * requested through a post-trigger action of a successful run.
 */
@ExportToTypeScript
@IndexValueClass
public enum ETriggerExecutionResultState {

	/** The trigger ran successfully. */
	RUN_SUCCESSFULLY,

	/** The trigger requested to be rescheduled. */
	RESCHEDULE_REQUESTED,

	/** The trigger failed badly. */
	FAILED_BADLY
}
