package org.solmerio.lib.commons.error;

/**
 * Marker exception type for generic exception parameters (e.g. of the functional interfaces with exceptions) where
 * no checked exception can occur. Being a {@link RuntimeException}, callers need not handle it, and it is never
 * instantiated.
 */
public final class NeverThrownRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Private constructor: this exception must never be created. */
	private NeverThrownRuntimeException() {
	}
}
