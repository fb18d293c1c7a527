package com.melnevo.index.issues;

import java.io.Serial;

/** Thrown when issues or work items cannot be retrieved from or processed for an external issue tracker. */
public class BugTrackerException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BugTrackerException(String message) {
		super(message);
	}

	/** Constructor. */
	public BugTrackerException(String message, Throwable cause) {
		super(message, cause);
	}
}
