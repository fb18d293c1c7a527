/*
 * Checked exception that carries a message, an underlying cause, or both, so callers must catch or
 * declare it.
 */
package com.melnevo.index.gitbridge;

public class GitBridgeException extends Exception {

	private static final long serialVersionUID = 1L;

	public GitBridgeException(String message, Throwable cause) {
		super(message, cause);
	}

	public GitBridgeException(Throwable cause) {
		super(cause);
	}

	public GitBridgeException(String message) {
		super(message);
	}

}
