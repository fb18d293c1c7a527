package com.melnevo.core.runtime.api.scheduling;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The different types of commands that may be sent from clients to the scheduler
 * via an {@link org.solmerio.engine.persistence.distribution.IMessageBroker}.
 */
@ExportToTypeScript
public enum ESchedulerCommand {
	/** Used to make scheduler reload its state. */
	RELOAD,

	/**
	 * Used to mark a newly waiting job as ready for execution. E.g. after a new waiting job has been serialized to disk and
	 * other cluster nodes can be notified of its existence.
	 */
	SET_JOB_READY
}
