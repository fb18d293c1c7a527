package org.solmerio.lib.commons.error;

import java.io.Serial;

/**
 * Thrown if a string does not have the expected format, e.g. when parsing a version string. Checked, so that
 * callers handle malformed input explicitly.
 */
public class FormatException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public FormatException(String message) {
		super(message);
	}
}
