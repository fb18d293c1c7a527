package com.melnevo.core.findings;

import java.io.Serial;

/** Exception thrown when a finding type ID is incompatible with the SCI naming format */
public class SciFormatException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public SciFormatException(String message) {
		// Checked, so callers must handle malformed SCI IDs or file names.
		super(message);
	}

}
