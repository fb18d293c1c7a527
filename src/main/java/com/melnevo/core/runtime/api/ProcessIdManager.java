package com.melnevo.core.runtime.api;

import java.util.UUID;

/**
 * Holds the id of the running server process. The id is created once per process and differs between all processes
 * of a cluster, so it can be used to tell apart data and messages of different processes. It contains no colon.
 */
public final class ProcessIdManager {

	/** The id of this process. */
	private static final String PROCESS_ID = UUID.randomUUID().toString();

	private ProcessIdManager() {
		// only static access
	}

	/** Returns the id of the running process. */
	public static String getProcessId() {
		return PROCESS_ID;
	}
}
