package org.solmerio.lib.commons.utils;

/**
 * Thrown by the private constructor of a {@code ...Utils} class, which holds static methods only
 * and must not be instantiated (not even through reflection).
 */
public class UtilsInstantiationNotSupportedException extends UnsupportedOperationException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UtilsInstantiationNotSupportedException() {
		super("Utility classes must not be instantiated.");
	}
}
