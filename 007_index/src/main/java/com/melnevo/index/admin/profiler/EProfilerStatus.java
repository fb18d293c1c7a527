package com.melnevo.index.admin.profiler;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Represents the current status of a profiler. Melnevo periodically checks if a profiler is alive and if it thinks a
 * profiler died, it will mark it appropriately and possibly cleanup old profilers.
 */
@ExportToTypeScript
public enum EProfilerStatus {

	/** The profiler is alive and sent recent heartbeats. */
	ONLINE,

	/** The profiler has not sent a heartbeat in a while, it probably died without a signal. */
	OFFLINE,

	/** The profiler signaled the Melnevo instance that it has been shut down. */
	SHUTDOWN;

}
