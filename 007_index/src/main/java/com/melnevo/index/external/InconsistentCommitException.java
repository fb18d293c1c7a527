/*
 * Checked exception raised when the commit object read from a store differs from the commit being
 * copied; copyCommitWithRetry catches it once to repair and retry.
 */
package com.melnevo.index.external;

public class InconsistentCommitException extends Exception {

	private static final long serialVersionUID = -1;

	/**
	 * @see Exception#Exception(String)
	 */
	public InconsistentCommitException(String message) {
		super(message);
	}

	/**
	 * @see Exception#Exception(String, Throwable)
	 */
	public InconsistentCommitException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @see Exception#Exception(Throwable)
	 */
	public InconsistentCommitException(Throwable cause) {
		super(cause);
	}

}
