package com.melnevo.core.license;

import java.io.Serial;

/**
 * Exception thrown when a license could not be read or is invalid, e.g. because a property is missing or has a value
 * of the wrong format.
 */
public class LicenseException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public LicenseException(String message) {
		super(message);
	}

	/** Constructor. */
	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
