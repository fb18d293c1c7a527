package eu.galriro.check.framework.core;

/** Raised when a check or phase cannot be initialized or run on a file. */
public class CheckException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates an exception with the given message. */
	public CheckException(String message) {
		super(message);
	}

	/** Creates an exception with the given message and cause. */
	public CheckException(String message, Throwable cause) {
		super(message, cause);
	}
}
