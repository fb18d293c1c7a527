package org.solmerio.engine.index.shared;

/**
 * Thrown when accessing a repository (version control system, artifact store, ...) fails.
 */
public class RepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RepositoryException(String message) {
		super(message);
	}

	/** Constructor. */
	public RepositoryException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
